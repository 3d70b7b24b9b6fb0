/*
 * Tests of the system parameters screen, each opened from row 4 of the More list at a chosen user
 * level. The first test reads the control settings and versions, then writes a choice to each of
 * three consecutive registers and sets the date and time. The second confirms the two resets and
 * checks that the initialization screen is started for a result. The third scans a QR code into
 * the serial dialog and checks that the serial is written and read back.
 */
package com.torverel.libes.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torverel.libbase.ui.ScanQRCodeActivity;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.InitializationActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SystemParamActivityTest {

    /** The system parameters, entered from the More menu as a user enters them. */
    private static SystemParamActivity systemParameters(DeviceStandIn device, int level) {
        // Row 4 of the More list is System parameters. Power on, Shutdown and Hot standby take
        // rows 0 to 2, and the separator takes row 3.
        return EsSession.open(SystemParamActivity.class, EsSession.moreRow(device, level, 4));
    }

    @Test
    public void readsTheSettingsAndWritesEachChoiceTheDateAndTheTime() {
        // REMOTE_LOCAL and the next two registers hold 1, 0 and 1. They are shown as Remote, No
        // command and Backup mode.
        DeviceStandIn device = EsSession.device().holding(EsSession.REMOTE_LOCAL, 1, 0, 1)
                .inputText(EsSession.ARM, 10, "ARM-V1").inputText(EsSession.DSP, 10, "DSP-V2");
        SystemParamActivity system = systemParameters(device, 2);
        String shown = EsSession.shown(system.getWindow().getDecorView());
        // The date on the screen is compared with today's date from the clock the test runs on.
        assertTrue(shown, shown.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(shown, shown.contains("|Remote|") && shown.contains("|No command|") && shown.contains("|Backup mode|"));
        // The ARM and DSP version texts appear on separate lines, each with a leading space.
        assertTrue(shown, shown.contains("|E2105000001|") && shown.contains(" ARM-V1\n DSP-V2\n |"));

        int[] layouts = {R.id.ll_control_model, R.id.ll_bms_force_command, R.id.ll_inverter_operation_mode};
        // Each choice index goes with the layout at the same position. The indices 0, 2 and 0
        // produce Local, Force discharge and Self consumption in the text checked after the loop.
        int[] choices = {0, 2, 0};
        for (int i = 0; i < 3; i++) {
            DeviceSession.click(system.findViewById(layouts[i]));
            EsSession.choose(choices[i]);
            // The screen writes the chosen index itself as the word, at REMOTE_LOCAL plus the
            // layout's position.
            assertEquals(choices[i], device.holdingWord(EsSession.REMOTE_LOCAL + i));
        }
        assertTrue(EsSession.shown(system.getWindow().getDecorView()).contains("|Local|Bms force command|Force discharge|Inverter operation mode|Self consumption|"));

        DeviceSession.click(system.findViewById(R.id.ll_set_date));
        // The assertions below show that the year 2030 ends up at DATE and the value 7 at DATE +
        // 3.
        EsSession.pick(0, 2030);
        DeviceSession.click(system.findViewById(R.id.ll_set_time));
        EsSession.pick(3, 7);
        assertEquals(2030, device.holdingWord(EsSession.DATE));
        assertEquals(7, device.holdingWord(EsSession.DATE + 3));
    }

    @Test
    public void factoryResetAndTheThreeScreensResetAskFirstThenInitializationOpens() {
        DeviceStandIn device = EsSession.device();
        // Both reset actions are offered at user level 3.
        SystemParamActivity system = systemParameters(device, 3);
        DeviceSession.click(system.findViewById(R.id.tv_restore_init_value));
        EsSession.confirm();
        // Each reset writes 0x00AA, the factory reset to FACTORY_RESET and the three-screen reset
        // to INIT_SCREENS.
        assertEquals(0x00AA, device.holdingWord(EsSession.FACTORY_RESET));

        DeviceSession.click(system.findViewById(R.id.tv_restore_init_three_screen));
        EsSession.confirm();
        assertEquals(0x00AA, device.holdingWord(EsSession.INIT_SCREENS));
        // Only the three-screen reset goes on to start InitializationActivity, with request code
        // 21.
        ShadowActivity.IntentForResult initialization = shadowOf(system).getNextStartedActivityForResult();
        assertEquals(InitializationActivity.class.getName(), initialization.intent.getComponent().getClassName());
        assertEquals(21, initialization.requestCode);
    }

    @Test
    public void theSnIsWrittenFromAScannedCodeAndReadBack() {
        // The LCD, MDSP and CPLD versions are read from 1931, 1941 and 5401. The screen drops the
        // middle segment, so "LCD_A_V1" is shown as "LCD_V1".
        DeviceStandIn device = EsSession.device().inputText(1931, 10, "LCD_A_V1").inputText(1941, 10, "MDSP_B_V2")
                .inputText(5401, 10, "CPLD_C_V5");
        SystemParamActivity system = systemParameters(device, 4);
        assertTrue(EsSession.shown(system.getWindow().getDecorView()).contains(" LCD_V1\n MDSP_V2\n CPLD_V5|"));

        DeviceSession.click(system.findViewById(R.id.tv_edit_sn));
        DeviceSession.click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_scan));
        EsSession.settle(1);
        ShadowActivity.IntentForResult scan;
        // Intents started before the scanner are skipped until the ScanQRCodeActivity intent comes
        // up.
        do {
            scan = shadowOf(system).getNextStartedActivityForResult();
        } while (!ScanQRCodeActivity.class.getName().equals(scan.intent.getComponent().getClassName()));
        assertEquals(104, scan.requestCode);
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan.intent).setup().get();
        // The scanner is given a QR URL whose sn parameter is E2105000009. Its result intent is
        // then returned to the system screen as request 104.
        scanner.handleResult(new Result("https://example.org/device?sn=E2105000009&type=SH5K", null, null, BarcodeFormat.QR_CODE));
        shadowOf(system).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        // Confirming the serial writes it as 10 registers of text at DeviceSession.SN, and the
        // screen shows the new serial.
        EsSession.confirm();
        assertEquals("E2105000009", device.holdingText(DeviceSession.SN, 10));
        assertTrue(EsSession.shown(system.getWindow().getDecorView()).contains("|E2105000009|"));
    }
}
