/*
 * Checks the server's version endpoint and, when the reported version string differs from this
 * app's version name, shows a dialog whose confirm button downloads the package and then opens it
 * with the package installer. The class is its own callback for both requests: the three-argument
 * onResponse handles the version reply, and the two-argument one handles the finished download.
 * The only shared state is the activity, which the dialog, both requests and the install intent
 * all use.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Asks the rank service for the newest version and, when it differs from this app's, offers to
 * download it and hands the package to the installer.
 */
public class UpdateService implements OkHttpUtils.OnUpdateResponseCallBack<String>,
        OkHttpUtils.OnUpdateDownloadResponseCallBack<String> {
    private static final String TAG = "EPC(>_<)";
    private final Activity activity;

    public UpdateService(Activity activity) {
        this.activity = activity;
    }

    public void requestUpdate() {
        OkHttpUtils.getUpdate(OkHttpUtils.BASEURL + "update/byakugan/version", activity, this, "update");
    }

    @Override
    public void onResponse(boolean success, String version, String desc) {
        // On failure no dialog is shown, and the version argument is only logged.
        if (!success) {
            Log.e(TAG, "update check failed: " + version);
            return;
        }
        // Only equality is tested, so any difference counts as an update. For example, "2.2.0"
        // against "2.1.3" opens the dialog, an older version would too, and an equal string
        // returns with nothing shown.
        if (version.equals(OkHttpUtils.getAppVersionName(activity)))
            return;
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setIcon(R.drawable.icon);
        adb.setTitle("发现新版本：V" + version);
        adb.setMessage(desc);
        adb.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OkHttpUtils.getDownload(OkHttpUtils.BASEURL + "update/byakugan/byakugan.apk", activity,
                        UpdateService.this, "download");
            }
        });
        adb.setNegativeButton("以后再说", null);
        adb.show();
    }

    @Override
    public void onResponse(boolean success, String desc) {
        if (!success) {
            Log.e(TAG, "update download failed: " + desc);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // On success desc is the downloaded file's path, and Uri.fromFile turns it into a file URI
        // tagged with the package type so the installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(desc)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
