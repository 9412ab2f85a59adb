package org.soldanex.memory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rankservice.RankServer;

/** Starts the app as its launcher does, against the rank service stand-in on loopback. */
final class TestApp {
    static final String RANK_URL = "byakugan.rank.url";

    private TestApp() {
    }

    /** Once a JVM: the stand-in on a free port, and the app pointed at it. */
    static void useRankService() throws Exception {
        // An address already set, even from outside, is kept and no server is started.
        if (System.getProperty(RANK_URL) == null)
            System.setProperty(RANK_URL, RankServer.start(0, Paths.get("stubs/data")).url());
    }

    static ActivityController<MainActivity> startMain() throws Exception {
        useRankService();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The welcome line marks that startup has gone far enough for the tests to use the screen.
        waitFor(() -> status(c.get()).contains("欢迎使用白瞳app"), 10);
        return c;
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.textViewSTATUS)).getText().toString();
    }

    static String content(MainActivity a) {
        return ((TextTextureView) a.findViewById(R.id.surfaceViewCONTENT)).getText();
    }

    /** The result rows as "item=value" lines, with "|delta" where there is one. */
    static String rows(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (org.soldanex.memory.adapter.ResultContent rc : a.avContents)
            sb.append(rc.getItem()).append('=').append(rc.getValueData())
                    .append(rc.getDelta().isEmpty() ? "" : "|" + rc.getDelta()).append('\n');
        return sb.toString();
    }

    /** Taps a page's action button, confirms its dialog where it has one, and sees the buttons locked. */
    static void tap(MainActivity a, int button, boolean confirm) {
        a.findViewById(button).performClick();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the posted work, so the run has started before the button check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A started run disables the first action button. waitUntilDone treats its return as the
        // end of the run.
        assertFalse(a.findViewById(R.id.buttonTEST1).isEnabled());
    }

    /** Waits until a result enables the buttons again. */
    static void waitUntilDone(MainActivity a, int seconds) throws InterruptedException {
        waitFor(() -> a.findViewById(R.id.buttonTEST1).isEnabled(), seconds);
    }

    /** Runs the main looper, its clock included, until cond holds or seconds have passed. */
    static void waitFor(BooleanSupplier cond, int seconds) throws InterruptedException {
        // The limit is wall-clock time, not looper time.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // idleFor also advances the paused looper clock, so delayed posts run. The sleep gives
            // background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
