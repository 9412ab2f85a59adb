/*
 * Robolectric tests of the disk page, with the free room on mounted storage set through
 * ShadowStatFs. They cover a speed test that must report write and read rates, a capacity check
 * that fills the free room less a reserve and reads it back, and a stop sent from the quit
 * notification. Every test also checks that no file whose name starts with byakugan_ is left in
 * the test directory.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DiskTest {

    /** The disk page, with freeMb of room on the mounted storage that the checks use. */
    private static MainActivity diskPage(int freeMb) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = TestApp.startMain().get();
        // Blocks per MB is 1 MB divided by the shadow block size. With a block size of B, 24 MB
        // becomes 24 × (1048576 / B) blocks.
        int blocks = freeMb * ((1 << 20) / ShadowStatFs.BLOCK_SIZE);
        // Total, free and available counts are all set to the same number, so the whole volume
        // reads as free.
        ShadowStatFs.registerStats(a.getExternalFilesDir(null), blocks, blocks, blocks);
        a.findViewById(R.id.buttonDISK).performClick();
        return a;
    }

    private static String[] testFiles(MainActivity a) {
        return new File(Helper.getDiskTestPath()).list((dir, name) -> name.startsWith("byakugan_"));
    }

    @Test
    public void speedTestMeasuresWriteAndReadAndRemovesItsFile() throws Exception {
        MainActivity a = diskPage(1024);
        TestApp.tap(a, R.id.buttonTEST1, true);
        TestApp.waitUntilDone(a, 60);
        assertTrue(TestApp.rows(a), TestApp.rows(a).matches("写入速度=\\d+\\.\\d MB/s\n读取速度=\\d+\\.\\d MB/s\n"));
        assertEquals(100, CpuTest.progress(a));
        assertArrayEquals(new String[0], testFiles(a));
    }

    @Test
    public void capacityCheckFillsTheFreeRoomLessTheReserveAndReadsItAllBack() throws Exception {
        MainActivity a = diskPage(24);
        TestApp.tap(a, R.id.buttonTEST2, true);
        TestApp.waitUntilDone(a, 60);
        // With 24 MB free, the check writes and reads back 16 MB, so the reserve it keeps works
        // out to 8 MB here.
        assertEquals("写入=16 MB\n读回完好=16 MB\n", TestApp.rows(a));
        assertTrue(TestApp.status(a).contains("数据全部完好"));
        assertEquals(100, CpuTest.progress(a));
        assertArrayEquals(new String[0], testFiles(a));
    }

    @Test
    public void quitNotificationStopsARunningCheckAndLeavesNoFiles() throws Exception {
        MainActivity a = diskPage(2048);
        TestApp.tap(a, R.id.buttonTEST2, true);
        // 2048 MB makes the check long enough to still be running when the first progress shows
        // and the stop is sent.
        TestApp.waitFor(() -> CpuTest.progress(a) > 0, 30);
        a.quitNotification();
        TestApp.waitUntilDone(a, 30);
        assertEquals("结果=已停止\n", TestApp.rows(a));
        assertArrayEquals(new String[0], testFiles(a));
    }
}
