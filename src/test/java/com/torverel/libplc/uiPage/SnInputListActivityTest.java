/*
 * Exercises the SN entry screen and the barcode scanner it opens, reaching both through the box
 * screen and the PLC settings as a user would. Scanned or typed SNs travel back to the entry as an
 * activity result. The entry stores them in the SettingModel singleton, which the tests read
 * directly to check what was kept. Strings are indexed from zero there but titled from one on
 * screen.
 */
package com.torverel.libplc.uiPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torverel.libbase.ScreenSteps;
import com.torverel.libplc.R;
import com.torverel.libplc.model.OptimizerBean;
import com.torverel.libplc.model.SettingModel;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnInputListActivityTest {

    /** The SN entry that "Add SN" opens in the settings of the box's configuration. */
    static ActivityController<SnInputListActivity> snEntry() {
        // A box with status 0 has its settings opened from tv_option with the configuration it
        // reports; here string 2 of that configuration has two SN rows.
        ActivityController<BatteryBoardDetailActivity> boxScreen = PlcBox.boxScreen(PlcBox.device(0));
        DeviceSession.click(boxScreen.get().findViewById(R.id.tv_option));
        ActivityController<PlcSettingActivity> settings = PlcBox.opened(boxScreen, PlcSettingActivity.class);
        DeviceSession.click(settings.get().findViewById(R.id.rl_add_sn));
        return PlcBox.opened(settings, SnInputListActivity.class);
    }

    static ActivityController<ScanOptimizerActivity> scanner(ActivityController<SnInputListActivity> snEntry, int row) {
        // The scan icon of a row opens the scanner for that row's position.
        PlcBox.tapInRow(snEntry.get().findViewById(R.id.sn_list), row, R.id.iv_scan);
        return PlcBox.opened(snEntry, ScanOptimizerActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<OptimizerBean> optimizers(int string) {
        // Reads the shared SettingModel instance, so values set on one screen are visible here;
        // index 0 is the string titled String 1.
        return SettingModel.getInstance().getSeriesBeanList().get(string).getOptimizerBeans();
    }

    @Test
    public void theSnEntryTakesTypedAndScannedSnsStringByString() {
        ActivityController<SnInputListActivity> snEntry = snEntry();
        RecyclerView sns = snEntry.get().findViewById(R.id.sn_list);
        assertEquals("String 1 SN", text(snEntry.get(), R.id.tv_title));
        PlcSettingActivityTest.typeSn(sns, 0, "1000000009");

        ActivityController<ScanOptimizerActivity> scan = scanner(snEntry, 1);
        // The title names the string and the position, both counted from one: row 1 of string 1 is
        // 1-2.
        assertEquals("1-2", text(scan.get(), R.id.tv_title));
        // Calls the scanner's result handler directly, as a decoded QR code would.
        scan.get().handleResult(new Result("A123456789B", null, null, BarcodeFormat.QR_CODE));
        // The eleven-character code is offered without its first character, leaving the
        // ten-character SN 123456789B.
        assertEquals("Add SN 123456789B?", text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_content));
        ScreenSteps.confirm();
        // Results are not passed between separately built activities, so the scanner's result code
        // and intent are handed to the entry by hand.
        shadowOf(snEntry.get()).receiveResult(scan.getIntent(), shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        assertEquals("1000000009", optimizers(0).get(0).getSn());
        assertEquals("123456789B", optimizers(0).get(1).getSn());

        DeviceSession.click(snEntry.get().findViewById(R.id.tv_option));
        PlcBox.popupRow(1);
        assertEquals("String 2 SN", text(snEntry.get(), R.id.tv_title));
        assertEquals(2, sns.getAdapter().getItemCount());
    }

    @Test
    public void theScannerTakesAnSnByHandAndShowsTheRulesForACodeOutsideThem() {
        ActivityController<ScanOptimizerActivity> scan = scanner(snEntry(), 0);
        // This code is not offered for adding; the rules dialog opens instead.
        scan.get().handleResult(new Result("AB23456789", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Optimizer sn rules", text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_title));
        ScreenSteps.confirm();

        DeviceSession.click(scan.get().findViewById(R.id.tv_handle_input));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("1234567890");
        // Typed input skips scanning: the scanner returns RESULT_OK with the SN in the sn extra
        // and finishes.
        DeviceSession.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals("1234567890", shadowOf(scan.get()).getResultIntent().getStringExtra("sn"));
        assertTrue(scan.get().isFinishing());
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
