/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves.
 * It holds only what this app's activities call: an Activity whose support action bar is the
 * platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        // Returns the platform action bar, unlike the support library, whose getSupportActionBar
        // returns its own ActionBar type.
        return getActionBar();
    }
}
