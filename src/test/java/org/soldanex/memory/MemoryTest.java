/*
 * Robolectric tests of the memory page. A fill stopped from the quit notification must report a
 * whole number of 16 MB blocks, at least 64 MB in all, both in its row and in the status log. A
 * fill result stored before start must be shown with its estimated total, and the stored file then
 * removed.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    @Test
    public void fillStopsOnQuitNotificationAndKeepsItsTotal() throws Exception {
        MainActivity a = TestApp.startMain().get();
        a.findViewById(R.id.buttonMEM).performClick();
        assertTrue(TestApp.content(a).contains("/proc/meminfo：\nMemTotal"));
        TextView prg = a.findViewById(R.id.textViewPRGBAR);
        TestApp.tap(a, R.id.buttonTEST1, true);
        // Waits until the progress text shows at least 64 MB filled and the log has the system's
        // available-memory line, so the stop lands mid-run.
        TestApp.waitFor(() -> prg.getText().toString().matches("\\d+MB")
                && Integer.parseInt(prg.getText().toString().replace("MB", "")) >= 64
                && TestApp.status(a).contains("系统报告可用"), 20);
        a.quitNotification();
        TestApp.waitUntilDone(a, 10);

        long total = a.getLastMemtestResult();
        assertTrue(total >= 64L << 20);
        // The fill grows in 16 MB steps, so the total is a multiple of 16 << 20 bytes.
        assertEquals(0, total % (16L << 20));
        // The total is shown in GB with two decimals; for example, 3221225472 / 1073741824 gives
        // 3.00 GB.
        assertEquals(String.format("有效填充内存：=%.2f GB\n", total / 1073741824.0), TestApp.rows(a));
        assertTrue(TestApp.status(a).contains("内存测试结束，共填充" + (total >> 20) + "MB"));
    }

    @Test
    public void newStartReportsTheStoredFillAndItsBand() throws Exception {
        MainActivity first = TestApp.startMain().get();
        File stored = new File(first.getExternalFilesDir(null), "memtestresult.txt");
        try (FileWriter w = new FileWriter(stored)) {
            // 3221225472 bytes is exactly 3 GB, which the next start reports as 3.00 GB with an
            // estimated total of 4G.
            w.write("3221225472");
        }
        // A second start uses the same files dir, so it reads the stored result.
        MainActivity a = TestApp.startMain().get();
        TestApp.waitFor(() -> TestApp.rows(a).contains("安卓API"), 10);
        assertTrue(TestApp.rows(a), TestApp.rows(a).contains("有效填充内存：=3.00 GB\n预估总内存量：=4G\n"));
        assertTrue(TestApp.status(a).contains("成功读取到内存测试结果！"));
        // the start opens the memory page to show it, and that page switch clears the file
        assertTrue(TestApp.content(a).startsWith(a.getString(R.string.contentMEM)));
        assertFalse(stored.exists());
    }
}
