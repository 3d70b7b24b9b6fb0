/*
 * Tests MainActivity's tab bar, its resume behaviour, its double-back exit and the title's right
 * icon, on a storage inverter behind a level 2 login. The same login Intent builds a second
 * activity, so the icon is tried on a fresh screen.
 */
package com.torverel.libes.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.torverel.libbase.base.BaseFragment;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchPagesTheBluetoothIconReturnsToTheScanAndDoubleBackExits() {
        Intent intent = EsSession.behindLogin(EsSession.device(), 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.vp_pages);
        ViewGroup tabs = main.findViewById(R.id.alpha_indicator);
        // Tab views map to pages by index: tapping child 3 shows page 3, and child 1 shows page 1.
        DeviceSession.click(tabs.getChildAt(3));
        assertEquals(3, pager.getCurrentItem());
        DeviceSession.click(tabs.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());
        // back from another screen, the run page reads again
        controller.pause().resume();
        // Fragment 1 is the run page; after pause and resume it must count as visible again.
        assertTrue(((BaseFragment) main.getSupportFragmentManager().getFragments().get(1)).isUserVisible());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        // Two backs with no time between them exit the screen; the first one only warns.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());

        // The first activity has finished with RESULT_CANCELED, so a fresh one is built from the
        // same Intent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DeviceSession.click(again.findViewById(com.elmelin.widget.navigationbar.R.id.iv_comm_title_right));
        // The right title icon ends the screen with RESULT_OK, unlike the back exit's
        // RESULT_CANCELED.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
