/*
 * Tests the initialization screen that a storage inverter opens on when it reports itself
 * uninitialized. The start is refused until a country is chosen; then the power-on command, the
 * status change and the clock sync let the screen finish with OK. Pressing back asks first and
 * then cancels.
 */
package com.torverel.libes.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class InitializationActivityTest {

    /** A storage inverter that reports itself uninitialized, and starts on the power-on command. */
    private static InitializationActivity initialization(DeviceStandIn device) {
        // Country 0 counts as not set; a power command of 1 flips the status to 0, and any other
        // value puts back the uninitialized 0x1111.
        device.input(DeviceSession.ES_STATUS, 0x1111).holding(EsSession.COUNTRY, 0, 2300)
                .whenWritten(EsSession.POWER_COMMAND, (d, address, value) -> d.input(DeviceSession.ES_STATUS, value == 1 ? 0 : 0x1111));
        return EsSession.open(InitializationActivity.class, EsSession.behindLogin(device, 2));
    }

    @Test
    public void eachListParameterIsChosenThenPowerOnStatusAndTimeSyncReturnOk() {
        // The device clock starts far in the past, so the sync shows up in the year register.
        DeviceStandIn device = EsSession.device().holding(EsSession.DATE, 2000, 1, 1, 0, 0, 0);
        InitializationActivity initialization = initialization(device);
        DeviceSession.click(initialization.findViewById(R.id.tv_option));
        assertEquals("Country is not set", ShadowToast.getTextOfLatestToast());
        // Without a country the power command register reads 0xFFFF, not 1.
        assertEquals(0xFFFF, device.holdingWord(EsSession.POWER_COMMAND));

        DeviceSession.tapRow((RecyclerView) initialization.findViewById(R.id.rv_list), 0);
        // Option 1 of the country list is written as 1.
        EsSession.choose(1);
        assertEquals(1, device.holdingWord(EsSession.COUNTRY));
        DeviceSession.click(initialization.findViewById(R.id.tv_option));
        // Four seconds lets the power-on and the clock sync run.
        EsSession.settle(4);

        assertEquals(1, device.holdingWord(EsSession.POWER_COMMAND));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), device.holdingWord(EsSession.DATE));
        assertTrue(initialization.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(initialization).getResultCode());
    }

    @Test
    public void backAsksBeforeLeaving() {
        InitializationActivity initialization = initialization(EsSession.device());
        // The first back only raises a confirm dialog.
        initialization.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(initialization.isFinishing());
        EsSession.confirm();
        assertTrue(initialization.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(initialization).getResultCode());
    }
}
