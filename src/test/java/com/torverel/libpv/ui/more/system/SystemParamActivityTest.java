/*
 * Drives the system-parameter screen under Robolectric against a device object, checking that each
 * field shows the registers the device holds and that each edit writes its register and updates
 * the field. Each test builds a seeded device with inverter() and opens the screen as a developer
 * with open(). It then taps views through DeviceSession.click and answers the pickers and dialogs
 * through PvScreens. Finally it reads registers back with holdingWord or holdingText.
 */
package com.torverel.libpv.ui.more.system;

import static com.torverel.libpv.PvScreens.settle;
import static com.torverel.libpv.PvScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.ui.ScanQRCodeActivity;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.libpv.ui.main.InitializationActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SystemParamActivityTest {

    /**
     * Register addresses the screen reads or writes; the date takes one word per field from CLOCK,
     * and the time one word per field from TIME.
     */
    private static final int CLOCK = PvScreens.CLOCK, TIME = 2004, COMPENSATION = 2031, HISTORY_PERIOD = 2033,
            EXHIBITION = 2034, CONTROL = 2035, DI_STOP = 2036, FACTORY = 2041, THREE_SCREENS = 2042, LCD_RESTART = 2043,
            AFD = 2044, AFD_RESULT = 3051, MODEL_SET = 1141, LCD_VERSION = 1931, MDSP_VERSION = 1941, PVD_VERSION = 1611;

    private static DeviceStandIn inverter() {
        // Seeds compensation as the word pair 0, 1234, shown as 123.4kWh (1234 / 10). The four
        // words from HISTORY_PERIOD are period 1, exhibition 0x55, control 1 and DI stop 0xAA,
        // which the first test expects as one year, exhibition off, remote control and DI on.
        return PvScreens.inverter().holding(COMPENSATION, 0, 1234).holding(HISTORY_PERIOD, 1, 0x55, 1, 0xAA)
                .inputText(LCD_VERSION, 10, "LCD_V1_A").inputText(MDSP_VERSION, 10, "MDSP_V2_B").inputText(PVD_VERSION, 10, "PVD_V4_C");
    }

    /** The system parameters of a developer (level 4), read from the device. */
    private static SystemParamActivity open(DeviceStandIn device) {
        // The screen is reached the way a user reaches it, from the main screen through the More
        // entry with this label.
        return PvScreens.fromMore(PvScreens.main(device, 4), "System parameters", SystemParamActivity.class);
    }

    private static String value(Activity activity, int row) {
        // A value row is a ViewGroup whose second child, at index 1, is the TextView with the
        // shown value; a row laid out otherwise fails the casts here.
        return ((TextView) ((ViewGroup) activity.findViewById(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void theScreenShowsWhatTheDeviceHolds() {
        SystemParamActivity screen = open(inverter());

        assertEquals("123.4kWh", value(screen, R.id.ll_set_compensate));
        assertEquals("Storage one year", value(screen, R.id.ll_history_log_storage_period));
        assertEquals("Remote control", value(screen, R.id.ll_control_model));
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_button_exhibition)).isChecked());
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch_button_di)).isChecked());
        // The model register holds SG125KHV, yet the screen shows SG125HV, the same user id the
        // login test reads.
        assertEquals("SG125HV", text(screen, R.id.tv_device_type_value));
        assertEquals("A2104000001", text(screen, R.id.tv_device_sn_value));
        // a developer sees the part numbers, without the part between the first two underscores
        assertEquals(" LCD_A\n MDSP_B\n PVD_C", text(screen, R.id.tv_device_rom));
    }

    @Test
    public void dateAndTimeAreWritten() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        DeviceSession.click(screen.findViewById(R.id.ll_set_date));
        // The picked year, month and day land in three consecutive words from CLOCK, with month 3
        // stored as 3, and the row shows them as yyyy-MM-dd.
        PvScreens.pick(2025, 3, 9);
        assertEquals(2025, device.holdingWord(CLOCK));
        assertEquals(3, device.holdingWord(CLOCK + 1));
        assertEquals(9, device.holdingWord(CLOCK + 2));
        assertEquals("2025-03-09", value(screen, R.id.ll_set_date));

        DeviceSession.click(screen.findViewById(R.id.ll_set_time));
        // Only the hour and minute are written, to TIME and TIME + 1.
        PvScreens.pick(2025, 3, 9, 14, 7);
        assertEquals(14, device.holdingWord(TIME));
        assertEquals(7, device.holdingWord(TIME + 1));
        assertEquals("14:07", value(screen, R.id.ll_set_time));
    }

    @Test
    public void theSnIsEditedWithTheScannedCode() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        DeviceSession.click(screen.findViewById(R.id.tv_edit_sn));
        DeviceSession.click(PvScreens.dialog().findViewById(R.id.iv_scan));
        PvScreens.allow();
        ShadowActivity.IntentForResult scan;
        // Granting the permission may start other screens for a result first, so started intents
        // are taken in turn until one names ScanQRCodeActivity.
        do {
            scan = shadowOf(screen).getNextStartedActivityForResult();
        } while (!ScanQRCodeActivity.class.getName().equals(scan.intent.getComponent().getClassName()));
        // receiveResult below matches the scanner intent to this request code, so the screen
        // handles the scanned SN under 104.
        assertEquals(104, scan.requestCode);
        // the scanner hands back the code it read
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("sn", "B2201000002"));
        DeviceSession.click(PvScreens.dialog().findViewById(R.id.btn_confirm));
        // The write follows the confirm tap, so a second of looper time passes before the
        // register, the shown SN and the pending address are checked.
        settle(1000);

        assertEquals("B2201000002", device.holdingText(DeviceSession.SN, 10));
        assertEquals("B2201000002", text(screen, R.id.tv_device_sn_value));
        assertEquals("B2201000002", BaseApp.getInstance().getPendingAddress());
    }

    @Test
    public void theModelIsEditedAndReadBack() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        DeviceSession.click(screen.findViewById(R.id.tv_edit_type));
        // The typed model fills eight words from MODEL_SET, and the field then shows it.
        PvScreens.enter("SG110HV");
        assertEquals("SG110HV", device.holdingText(MODEL_SET, 8));
        assertEquals("SG110HV", text(screen, R.id.tv_device_type_value));
    }

    @Test
    public void theResetCommandsAreWrittenOnceConfirmed() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        // Each reset writes only after its confirmation is answered yes, putting 0xAA in its own
        // register.
        DeviceSession.click(screen.findViewById(R.id.tv_restore));
        PvScreens.answer(true);
        assertEquals(0xAA, device.holdingWord(FACTORY));
        DeviceSession.click(screen.findViewById(R.id.tv_restart));
        PvScreens.answer(true);
        assertEquals(0xAA, device.holdingWord(LCD_RESTART));
        DeviceSession.click(screen.findViewById(R.id.tv_reset));
        PvScreens.answer(true);
        assertEquals(0xAA, device.holdingWord(THREE_SCREENS));
        // the three screens are set up anew
        ShadowActivity.IntentForResult init = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(InitializationActivity.class.getName(), init.intent.getComponent().getClassName());
        assertEquals(21, init.requestCode);
    }

    @Test
    public void theAfdSelfTestStartsAndReportsItsResult() {
        // AFD_RESULT starts at 0; the hook registered below sets it to 2 as soon as AFD is
        // written.
        DeviceStandIn device = inverter().input(AFD_RESULT, 0);
        SystemParamActivity screen = open(device);
        device.whenWritten(AFD, (d, address, value) -> d.input(AFD_RESULT, 2));

        DeviceSession.click(screen.findViewById(R.id.tv_AFD_self_test));
        PvScreens.answer(true);
        // Two seconds of looper time let the screen read AFD_RESULT after the write, and it
        // reports 2 as a passed test.
        settle(2000);
        assertEquals(0xAA, device.holdingWord(AFD));
        assertTrue(ShadowToast.showedToast("AFD self test passed"));
    }

    @Test
    public void theSwitchesAreWrittenAndReadBack() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        // A tap writes the switch's new state at once: DI goes from 0xAA, checked, to 0x55,
        // unchecked; exhibition goes the other way.
        DeviceSession.click(screen.findViewById(R.id.switch_button_di));
        settle(1000);
        assertEquals(0x55, device.holdingWord(DI_STOP));
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_button_di)).isChecked());
        DeviceSession.click(screen.findViewById(R.id.switch_button_exhibition));
        settle(1000);
        assertEquals(0xAA, device.holdingWord(EXHIBITION));
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch_button_exhibition)).isChecked());
    }

    @Test
    public void compensationStoragePeriodAndControlAreSet() {
        DeviceStandIn device = inverter();
        SystemParamActivity screen = open(device);

        DeviceSession.click(screen.findViewById(R.id.ll_set_compensate));
        // typed as a float, 220.7 is 220.699996..., and still written as 2207
        PvScreens.enter("220.7");
        // Only the low word, COMPENSATION + 1, is checked: 220.7 × 10 gives 2207, which is shown
        // back as 220.7kWh.
        assertEquals(2207, device.holdingWord(COMPENSATION + 1));
        assertEquals("220.7kWh", value(screen, R.id.ll_set_compensate));
        DeviceSession.click(screen.findViewById(R.id.ll_history_log_storage_period));
        // choose takes a zero-based position: position 1 writes 2 and shows two years, while
        // control position 0 writes 0 for local control.
        PvScreens.choose(1);
        assertEquals(2, device.holdingWord(HISTORY_PERIOD));
        assertEquals("Storage two years", value(screen, R.id.ll_history_log_storage_period));
        DeviceSession.click(screen.findViewById(R.id.ll_control_model));
        PvScreens.choose(0);
        assertEquals(0, device.holdingWord(CONTROL));
        assertEquals("Local control", value(screen, R.id.ll_control_model));
    }
}
