package org.soldanex.memory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric against the rank service
 * stand-in, prints what the main screen shows and saves a picture of it as target/start-screen.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity a = TestApp.startMain().get();
        // Waits for both the device rows and the announcement, so the printout and picture show a
        // filled screen.
        TestApp.waitFor(() -> TestApp.rows(a).contains("真实安卓版本") && !TestApp.content(a).equals(a.getString(R.string.defaulttxt)), 10);
        System.out.println("== " + ((TextView) a.findViewById(R.id.textViewVersion)).getText());
        System.out.println("== status log\n" + TestApp.status(a));
        System.out.println("== content\n" + TestApp.content(a));
        System.out.println("== result rows\n" + TestApp.rows(a));

        View root = a.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out. A zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream creates no folders.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved as target/start-screen.png");
    }
}
