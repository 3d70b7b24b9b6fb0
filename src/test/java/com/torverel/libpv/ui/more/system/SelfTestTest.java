package com.torverel.libpv.ui.more.system;

import static com.torverel.libpv.PvScreens.opened;
import static com.torverel.libpv.PvScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torverel.libbase.ui.config.ParamListActivity;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.libpv.widget.RoundProgressView;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {

    /**
     * SUPPORT, RESULT and PROGRESS are served as input registers, and ENABLE is the holding
     * register the screens write.
     */
    private static final int ENABLE = 2021, SUPPORT = 3031, RESULT = 3041, PROGRESS = 3042;

    /** The self tests of a device that supports them; a start sets its test going. */
    private static DeviceStandIn device() {
        // With SUPPORT at 0x00AA, the More menu lists "Inverter self test".
        return PvScreens.inverter().input(SUPPORT, 0x00AA).input(RESULT, 0).input(PROGRESS, 0)
                .whenWritten(ENABLE, (d, address, value) -> {
                    if (value == 0xAA) {
                        // A started test reports RESULT 1 and PROGRESS 400. The testing screen
                        // shows 400 as 40, so progress is in tenths of a percent.
                        d.input(RESULT, 1).input(PROGRESS, 400);
                    }
                });
    }

    private static InverterSelfTestActivity open(DeviceStandIn device) {
        return PvScreens.fromMore(PvScreens.main(device, 2), "Inverter self test", InverterSelfTestActivity.class);
    }

    @Test
    public void theSelfTestStartsShowsItsProgressAndOpensItsResult() {
        DeviceStandIn device = device();
        InverterSelfTestActivity screen = open(device);
        DeviceSession.click(screen.findViewById(R.id.tv_start_self_test));
        PvScreens.answer(true);
        assertEquals(0xAA, device.holdingWord(ENABLE));

        SelfTestingActivity testing = opened(screen, SelfTestingActivity.class);
        assertEquals(40f, ((RoundProgressView) testing.findViewById(R.id.round_progress_view)).getProgress(), 0.01f);
        // PROGRESS 1000 is 100 percent. After settle(2500) the testing screen opens the result
        // list and finishes.
        device.input(PROGRESS, 1000);
        settle(2500);
        Intent result = shadowOf(testing).getNextStartedActivity();
        assertEquals(ParamListActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("I18N_COMMON_SELF_TEST_RESULT", result.getStringExtra("INTENT_NAME"));
        assertTrue(testing.isFinishing());
    }

    @Test
    public void aSelfTestFaultIsClearedOnceConfirmed() {
        DeviceStandIn device = device();
        InverterSelfTestActivity screen = open(device);
        // Clearing a fault writes 0x55 to ENABLE and opens no other screen.
        DeviceSession.click(screen.findViewById(R.id.tv_clear_self_test_fault));
        PvScreens.answer(true);
        assertEquals(0x55, device.holdingWord(ENABLE));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void stoppingTheRunningTestClearsIt() {
        DeviceStandIn device = device();
        InverterSelfTestActivity screen = open(device);
        DeviceSession.click(screen.findViewById(R.id.tv_start_self_test));
        PvScreens.answer(true);
        SelfTestingActivity testing = opened(screen, SelfTestingActivity.class);

        // Cancelling a running test also writes 0x55, the same value as clearing a fault, and
        // closes the testing screen.
        DeviceSession.click(testing.findViewById(R.id.btn_cancel_self_test));
        PvScreens.answer(true);
        assertEquals(0x55, device.holdingWord(ENABLE));
        assertTrue(testing.isFinishing());
    }
}
