package com.torverel.libpv.ui.main;

import static com.torverel.libpv.PvScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class InitializationActivityTest {

    /**
     * COUNTRY and SERIES are adjacent holding registers, so holding(COUNTRY, 1, 7, 2300) puts 1 in
     * COUNTRY and 7 in SERIES.
     */
    private static final int COUNTRY = 2101, SERIES = 2102, POWER = 2011;

    private static AppPreferences preferences() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A device that asks to be set up first, as the step behind the login opens it. */
    private static InitializationActivity open(DeviceStandIn device) {
        InitializationActivity init = Robolectric.buildActivity(InitializationActivity.class,
                DeviceSession.behindLogin(DeviceSession.connect(device.input(DeviceSession.PV_STATUS, 0x1111)), 2)).setup().get();
        // The settle after setup gives the screen time to read the device before the test looks at
        // its views.
        settle(1000);
        return init;
    }

    @Test
    public void oneKeySetAndStartPowerTheDeviceOnAndSyncItsClock() {
        // a country saved by an earlier start, no series
        preferences().putInt("one_key_country", 2);
        // The clock year starts at 2000 so the sync after start can be seen. A write to POWER sets
        // the status to 0, so the device reads as running once started.
        DeviceStandIn device = PvScreens.inverter().holding(PvScreens.CLOCK, 2000).holding(COUNTRY, 1, 7, 2300)
                .whenWritten(POWER, (d, address, value) -> d.input(DeviceSession.PV_STATUS, 0));
        InitializationActivity init = open(device);
        assertEquals(View.VISIBLE, init.findViewById(R.id.ll_one_key_set).getVisibility());

        // the country list counts as unset until it is chosen
        DeviceSession.click(init.findViewById(R.id.tv_comm_title_right));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Country"));
        // POWER still holds 0xFFFF, so a start refused for an unset country wrote nothing.
        assertEquals(0xFFFF, device.holdingWord(POWER));

        DeviceSession.click(init.findViewById(R.id.btn_one_key_set));
        settle(1000);
        // The one-key set writes the country saved in preferences (2) over the device's 1. It
        // writes back the device's own series 7, since no series was saved.
        assertEquals(2, device.holdingWord(COUNTRY));
        assertEquals(7, device.holdingWord(SERIES));

        DeviceSession.click(init.findViewById(R.id.tv_comm_title_right));
        settle(4000);
        // Start writes 0xAA to POWER and sets the clock year to the test machine's year, replacing
        // 2000.
        assertEquals(0xAA, device.holdingWord(POWER));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), device.holdingWord(PvScreens.CLOCK));
        // The series that was written is then saved under one_key_series.
        assertEquals(7, preferences().getInt("one_key_series", -1));
        assertTrue(init.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
    }

    @Test
    public void backAsksFirst() {
        // The first back press is declined in the dialog and the screen stays. The second is
        // accepted, and the screen finishes as cancelled.
        InitializationActivity init = open(PvScreens.inverter());
        init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PvScreens.answer(false);
        assertFalse(init.isFinishing());
        init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PvScreens.answer(true);
        assertTrue(init.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(init).getResultCode());
    }

    @Test
    public void aOneKeySetLeftHalfWayCanBeStartedAgain() {
        preferences().putInt("one_key_country", 2);
        ActivityController<InitializationActivity> controller = Robolectric.buildActivity(InitializationActivity.class,
                DeviceSession.behindLogin(DeviceSession.connect(PvScreens.inverter().input(DeviceSession.PV_STATUS, 0x1111)), 2)).setup();
        settle(1000);
        // The button is fetched before the tap, so the same view is checked after the activity
        // resumes.
        View oneKey = controller.get().findViewById(R.id.btn_one_key_set);
        // the user leaves the screen before the first write goes out
        ScreenSteps.allowNextTap();
        // The pause comes right after the click, so the one-key set is left before its first
        // write. After resume the button must be enabled again so the set can be retried.
        oneKey.performClick();
        controller.pause();
        settle(1000);
        controller.resume();
        assertTrue(oneKey.isEnabled());
    }
}
