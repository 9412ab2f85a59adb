/*
 * Robolectric tests of the rank screen, opened from the main screen's CPU page. They cover placing
 * a saved score in the single- and multi-core lists with its place, title and highlighted row, and
 * going back to the main screen. They also cover the filter that switches between one row per SOC
 * and every record. CpuTest reuses openRank and list to reach the same screen.
 */
package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.soldanex.memory.adapter.RankContent;

@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

    /** Opens the rank screen from the main screen's CPU page, as a user does. */
    static RankActivity openRank(ActivityController<MainActivity> main) throws Exception {
        MainActivity a = main.get();
        a.findViewById(R.id.buttonCPU).performClick();
        a.findViewById(R.id.buttonSCREEN).performClick();
        // The click only queues the intent, so the test builds RankActivity from it to receive
        // exactly what MainActivity passes.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), intent.getComponent().getClassName());
        RankActivity r = Robolectric.buildActivity(RankActivity.class, intent).setup().get();
        // The list is filled only after a server reply, so the helper waits for rows before
        // returning.
        TestApp.waitFor(() -> list(r).getAdapter().getCount() > 0, 10);
        return r;
    }

    static ListView list(RankActivity r) {
        return r.findViewById(R.id.lv_rankslist);
    }

    private static String remarks(RankActivity r) {
        return ((TextView) r.findViewById(R.id.textViewRemarks)).getText().toString();
    }

    private static RankContent row(RankActivity r, int i) {
        return (RankContent) list(r).getAdapter().getItem(i);
    }

    private static int background(RankActivity r, int i) {
        ListView lv = list(r);
        // A fresh view is bound for the row, so the colour comes straight from the adapter's
        // getView rather than from the ListView's layout.
        return ((ColorDrawable) lv.getAdapter().getView(i, null, lv).getBackground()).getColor();
    }

    /** Requests a list with a click and waits until a list other than before is shown. */
    private static void clickAndWait(RankActivity r, int id) throws Exception {
        // Each reply sets a new adapter, so identity with the old one tells when the new list is
        // in.
        ListAdapter before = list(r).getAdapter();
        r.findViewById(id).performClick();
        TestApp.waitFor(() -> list(r).getAdapter() != before, 10);
    }

    @Test
    public void ownScoreIsPlacedTitledAndHighlightedInBothLists() throws Exception {
        ActivityController<MainActivity> main = TestApp.startMain();
        // The saved result is single, multi and cores, written before the rank screen opens so
        // that screen can place it.
        try (FileWriter w = new FileWriter(new File(main.get().getExternalFilesDir(null), "cputestresult.txt"))) {
            w.write("2000,7000,8");
        }
        RankActivity r = openRank(main);

        // one row per SOC, sorted by single-core score: 2000 stands after 2290 and before 1980
        assertEquals(13, list(r).getAdapter().getCount());
        assertEquals("骁龙8 Gen3", row(r, 0).getSocname());
        assertEquals("2000", row(r, 5).getSinglecore());
        // The own row takes place 6 and the rows below it shift down, giving 13 rows against the
        // 12 shown without a score.
        assertEquals("6", row(r, 5).getSortidx());
        assertEquals("1980", row(r, 6).getSinglecore());
        assertEquals("您在SOC天梯榜排名:6！获得称号【出神入化】", remarks(r));
        // Only the own row, at index 5, is highlighted.
        assertNotEquals(Color.TRANSPARENT, background(r, 5));
        assertEquals(Color.TRANSPARENT, background(r, 4));

        clickAndWait(r, R.id.buttonmulticorerank);
        // In the multi-core list, 7000 falls after 7250, so the own row moves to index 6 and place
        // 7.
        assertEquals("7000", row(r, 6).getMulticore());
        assertEquals("7250", row(r, 5).getMulticore());
        assertTrue(remarks(r), remarks(r).startsWith("您在SOC天梯榜排名:7！"));

        // the exit image goes back to the main screen, which shows the CPU page it had
        r.findViewById(R.id.exitimagebtn).performClick();
        assertTrue(r.isFinishing());
        // The pause and resume after the rank screen closes is what makes the main screen redraw
        // its CPU page.
        main.pause().resume();
        assertTrue(TestApp.content(main.get()).startsWith(main.get().getString(R.string.contentCPU)));

        // only that return redraws: a later pause and resume on the disk page keep its progress
        main.get().findViewById(R.id.buttonDISK).performClick();
        // Progress is posted to the main looper, so the looper is idled before the pause.
        main.get().CallBackProgressChange(50);
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().resume();
        assertEquals("50%", ((TextView) main.get().findViewById(R.id.textViewPRGBAR)).getText().toString());
    }

    @Test
    public void filterTogglesOneRowPerSocAndNoScoreAsksForARun() throws Exception {
        RankActivity r = openRank(TestApp.startMain());
        assertEquals("您的手机还未跑分，快去试试吧！", remarks(r));
        // Without a score there are 12 rows and none of them is highlighted.
        assertEquals(12, list(r).getAdapter().getCount());
        assertEquals(-1, java.util.stream.IntStream.range(0, 12).filter(i -> background(r, i) != Color.TRANSPARENT).findFirst().orElse(-1));

        clickAndWait(r, R.id.filterbtn);
        // With the filter off every record shows, 14 rows, and two devices with the same SOC sit
        // next to each other.
        assertEquals(14, list(r).getAdapter().getCount());
        assertEquals("Xiaomi 13", row(r, 2).getMODEL());
        assertEquals("OnePlus 11", row(r, 3).getMODEL());

        clickAndWait(r, R.id.filterbtn);
        // A second click brings back the one-row-per-SOC list.
        assertEquals(12, list(r).getAdapter().getCount());
    }
}
