package com.torverel.libpv.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libpv.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                DeviceSession.behindLogin(DeviceSession.connect(DeviceSession.pvInverter()), 2)).setup().get();
        DeviceSession.idle();
        return main;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_comm_title_center)).getText().toString();
    }

    @Test
    public void tabsSwitchPagesTheTitleFollowsAndTheBluetoothIconReturnsToTheScan() {
        MainActivity main = open();
        ViewPager pages = main.findViewById(R.id.vp_pages);
        ViewGroup tabs = main.findViewById(R.id.alpha_indicator);
        // Tab 0 is titled "SG125HV" and tab 2 "History", so the title follows the selected page
        // rather than staying fixed.
        assertEquals("SG125HV", title(main));

        DeviceSession.click(tabs.getChildAt(2));
        assertEquals(2, pages.getCurrentItem());
        assertEquals("History", title(main));
        DeviceSession.click(tabs.getChildAt(0));
        assertEquals("SG125HV", title(main));

        // The right title icon closes the main screen with RESULT_OK.
        DeviceSession.click(main.findViewById(R.id.iv_comm_title_right));
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void twoBackPressesExit() {
        MainActivity main = open();
        // The two presses come back to back with no wait. The first only arms the exit, and the
        // second finishes with RESULT_CANCELED.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}
