package org.soldanex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVersionWelcomeAndDeviceRows() throws Exception {
        MainActivity a = TestApp.startMain().get();
        TestApp.waitFor(() -> TestApp.rows(a).contains("安卓API"), 10);
        assertEquals("版本：V2.1.3_uni", ((android.widget.TextView) a.findViewById(R.id.textViewVersion)).getText().toString());
        String rows = TestApp.rows(a);
        assertTrue(rows, rows.matches("(?s)真实分辨率：=\\d+ x \\d+\n外显安卓版本：=15\n安卓API：=35\n.*"));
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
        assertTrue(TestApp.content(a).startsWith(a.getString(R.string.contentMEM) + "\n/proc/meminfo：\nMemTotal"));
        assertEquals(a.getString(R.string.btnMEM), op1.getText().toString());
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
        a.CallBackFinish("单核\n1234||1.00\n多核\n4321", "");
        TestApp.waitFor(() -> TestApp.status(a).contains("line 60"), 10);

        a.findViewById(R.id.buttonDISK).performClick();
        assertFalse(TestApp.rows(a).contains("单核"));
        a.findViewById(R.id.buttonCPU).performClick();
        String[] log = TestApp.status(a).split("\n");
        assertEquals(50, log.length);
        assertEquals("line 11", log[0]);
        assertEquals("line 60", log[49]);
        assertEquals("单核=1234|1.00\n多核=4321\n", TestApp.rows(a));
    }
}
