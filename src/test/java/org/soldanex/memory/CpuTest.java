/*
 * Robolectric tests of the CPU page. They cover a benchmark run that must show three score rows,
 * save them and find the device in the rank list; an exam of rounds rated against the first; and a
 * stop sent from the quit notification. Each test starts the main screen through TestApp and
 * drives it by clicking buttons, then runs the main looper until the action buttons are enabled
 * again.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.soldanex.memory.adapter.RankContent;

@RunWith(RobolectricTestRunner.class)
public class CpuTest {

    /**
     * DiskTest uses this as well, since both pages report through the same progress bar.
     */
    static int progress(MainActivity a) {
        return ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress();
    }

    @Test
    public void benchmarkScoresAndLeavesTheScoreForTheRankScreen() throws Exception {
        ActivityController<MainActivity> main = TestApp.startMain();
        MainActivity a = main.get();
        a.findViewById(R.id.buttonCPU).performClick();
        // False means no confirm dialog is expected for the benchmark, unlike the exam below.
        TestApp.tap(a, R.id.buttonTEST2, false);
        TestApp.waitUntilDone(a, 60);

        // The rows must be exactly single-core, multi-core and core count, in that order, with no
        // delta. For example, rows 1234, 4321 and 8 match and must then be saved as "1234,4321,8".
        Matcher m = Pattern.compile("单核=(\\d+)\n多核=(\\d+)\n核心数=(\\d+)\n").matcher(TestApp.rows(a));
        assertTrue(TestApp.rows(a), m.matches());
        assertEquals(100, progress(a));
        assertTrue(TestApp.status(a).contains("单核成绩：" + m.group(1)));
        File result = new File(a.getExternalFilesDir(null), "cputestresult.txt");
        // The file holds the three numbers joined by commas, with no trailing newline.
        assertEquals(m.group(1) + "," + m.group(2) + "," + m.group(3), new String(Files.readAllBytes(result.toPath())));

        RankActivity r = RankActivityTest.openRank(main);
        boolean placed = false;
        for (int i = 0; i < RankActivityTest.list(r).getAdapter().getCount(); i++) {
            RankContent rc = (RankContent) RankActivityTest.list(r).getAdapter().getItem(i);
            // A row counts only when both the device model and the single-core score match, so
            // another device with the same score does not pass.
            placed |= rc.getMODEL().equals(android.os.Build.MODEL) && rc.getSinglecore().equals(m.group(1));
        }
        assertTrue(placed);
    }

    @Test
    public void examRunsRoundsAndRatesThemAgainstTheFirst() throws Exception {
        MainActivity a = TestApp.startMain().get();
        a.findViewById(R.id.buttonCPU).performClick();
        TestApp.tap(a, R.id.buttonTEST1, true);
        TestApp.waitUntilDone(a, 90);

        String rows = TestApp.rows(a);
        // The first round is rated against itself, so its ratio is exactly 1.00; the last and
        // lowest rounds carry two decimals.
        assertTrue(rows, rows.matches("首轮=\\d+\\|1\\.00\n末轮=\\d+\\|\\d+\\.\\d\\d\n最低（第\\d+轮）=\\d+\\|\\d+\\.\\d\\d\n"));
        assertTrue(TestApp.status(a).contains("第12轮多核成绩："));
        assertEquals(100, progress(a));
    }

    @Test
    public void quitNotificationStopsARunningBenchmark() throws Exception {
        MainActivity a = TestApp.startMain().get();
        a.findViewById(R.id.buttonCPU).performClick();
        TestApp.tap(a, R.id.buttonTEST2, false);
        TestApp.waitFor(() -> TestApp.status(a).contains("单核测试中"), 10);
        a.quitNotification();
        TestApp.waitUntilDone(a, 5);
        // A stop replaces the rows with a single stopped row and writes no result file.
        assertEquals("结果=已停止\n", TestApp.rows(a));
        assertFalse(new File(a.getExternalFilesDir(null), "cputestresult.txt").exists());
    }
}
