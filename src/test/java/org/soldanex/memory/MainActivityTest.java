/*
 * Robolectric tests of the main screen. They cover the start rows, version label and announcement;
 * the SOC name lookup on the CPU page; the update dialog, download and install intent; the text
 * and buttons of each page; and how a page's log and result rows are kept across page switches.
 * Expected texts come from files under stubs/data and from string resources, so a change to those
 * needs a matching change here.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVersionWelcomeDeviceRowsAndAnnouncement() throws Exception {
        MainActivity a = TestApp.startMain().get();
        // The start rows arrive after the screen is up, so the test waits for the last of them
        // before checking.
        TestApp.waitFor(() -> TestApp.rows(a).contains("真实安卓版本"), 10);
        assertEquals("版本：V2.1.3_uni", ((TextView) a.findViewById(R.id.textViewVersion)).getText().toString());
        String rows = TestApp.rows(a);
        // Expects API 35 and version 15 in both version rows; only the resolution numbers may
        // vary.
        assertTrue(rows, rows.matches("真实分辨率：=\\d+ x \\d+\n外显安卓版本：=15\n安卓API：=35\n真实安卓版本：=15\n"));
        // The content starts as the default text and is replaced once the announcement arrives. It
        // must then equal the served file, decoded as UTF-8.
        TestApp.waitFor(() -> !TestApp.content(a).equals(a.getString(R.string.defaulttxt)), 10);
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/announcement.txt")), StandardCharsets.UTF_8),
                TestApp.content(a));
    }

    @Test
    public void cpuPageShowsTheSocTableName() throws Exception {
        // The property is set before start, so the CPU page reads this chip code and shows both it
        // and the name looked up for it.
        ShadowSystemProperties.override("ro.soc.model", "SM8550");
        MainActivity a = TestApp.startMain().get();
        a.findViewById(R.id.buttonCPU).performClick();
        TestApp.waitFor(() -> TestApp.content(a).contains("SOC表名称"), 10);
        assertTrue(TestApp.content(a).endsWith("SOC表名称：骁龙8 Gen2\nSOC里名称：SM8550"));
        // The looked-up name is also kept where Helper.LoadHistorySpecial returns it.
        assertEquals("骁龙8 Gen2", Helper.LoadHistorySpecial());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity a = TestApp.startMain().get();
        // The update check runs on its own at start, and the served version differs from the
        // app's, so a dialog appears.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：V2.2.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1. 新增硬盘容量检测"));
        // Passing the app's own version to a fresh UpdateService must open no dialog, so the
        // latest dialog stays the same object.
        new UpdateService(a).onResponse(true, "2.1.3", "same version");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Confirming starts the download, and the install intent starts only after it finishes,
        // hence the wait.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is saved under the app's files dir in a file named after the current
        // version, and the intent's path points at it.
        File apk = new File(a.getExternalFilesDir(null), "update_2.1.3.apk");
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The saved bytes must equal the served package exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/data/byakugan.apk")), Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void eachPageShowsItsContentAndButtons() throws Exception {
        MainActivity a = TestApp.startMain().get();
        Button op1 = a.findViewById(R.id.buttonTEST1);
        Button op2 = a.findViewById(R.id.buttonTEST2);

        a.findViewById(R.id.buttonCPU).performClick();
        assertTrue(TestApp.content(a).startsWith(a.getString(R.string.contentCPU)));
        assertEquals(a.getString(R.string.btnCPU2), op1.getText().toString());
        assertEquals(a.getString(R.string.btnCPU), op2.getText().toString());
        assertEquals(View.VISIBLE, op2.getVisibility());

        a.findViewById(R.id.buttonMEM).performClick();
        // The memory page appends the kernel's meminfo after its fixed text.
        assertTrue(TestApp.content(a).startsWith(a.getString(R.string.contentMEM) + "\n/proc/meminfo：\nMemTotal"));
        assertEquals(a.getString(R.string.btnMEM), op1.getText().toString());
        // The memory page has one action, so the second button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, op2.getVisibility());

        a.findViewById(R.id.buttonDISK).performClick();
        assertTrue(TestApp.content(a).startsWith(a.getString(R.string.contentDISK)));
        assertEquals(a.getString(R.string.btnDISK1), op1.getText().toString());
        assertEquals(a.getString(R.string.btnDISK2), op2.getText().toString());
    }

    @Test
    public void pageLogAndRowsComeBackKeepingTheLast50Lines() throws Exception {
        MainActivity a = TestApp.startMain().get();
        a.findViewById(R.id.buttonCPU).performClick();
        for (int i = 1; i <= 60; i++)
            a.CallBackLogtxt("line " + i);
        // The finish text alternates item and value lines, and "||" in a value splits off a delta.
        // Here "1234||1.00" gives value 1234 with delta 1.00, and "4321" has no delta.
        a.CallBackFinish("单核\n1234||1.00\n多核\n4321", "");
        TestApp.waitFor(() -> TestApp.status(a).contains("line 60"), 10);

        a.findViewById(R.id.buttonDISK).performClick();
        // Another page shows its own rows, so the CPU rows must be gone here and come back when
        // the CPU page is opened again.
        assertFalse(TestApp.rows(a).contains("单核"));
        a.findViewById(R.id.buttonCPU).performClick();
        String[] log = TestApp.status(a).split("\n");
        assertEquals(50, log.length);
        assertEquals("line 11", log[0]);
        assertEquals("line 60", log[49]);
        assertEquals("单核=1234|1.00\n多核=4321\n", TestApp.rows(a));
    }
}
