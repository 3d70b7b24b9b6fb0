/*
 * Drives the PLC settings screen of a combiner box from the box data view, through the string and
 * SN entry screens, to the upload under Robolectric. Each test scripts a simulated box whose
 * command register reacts to writes. The tests then read the upload's effects back from that
 * device: the file it received, the file it served and the last command word. Screens hand control
 * on by starting activities, which PlcBox.opened builds in turn. The looper is advanced by hand so
 * the upload's timed steps can run. Wheel positions are zero-based, so picking 1 sets a string to
 * two optimizers.
 */
package com.torverel.libplc.uiPage;

import static com.torverel.libplc.uiPage.SnInputListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libplc.R;
import com.torverel.libplc.util.PlcUtils;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlcSettingActivityTest {

    /** A box that takes the SN file that command 1 announces and answers the upload with the result code. */
    static DeviceStandIn box(int status, int result) {
        // A write of 1 to the command register makes the device accept a file, which the upload
        // then sends as sn.txt. A write of 2 makes it serve config.txt holding PlcBox.CONFIG.
        // Other values trigger nothing here, but holdingWord(COMMAND) still reports the last value
        // written, as the tests check for 1 to 4.
        return PlcBox.device(status).input(PlcBox.RESULT, result).whenWritten(PlcBox.COMMAND, (device, address, value) -> {
            if (value == 1) {
                device.receiveFile();
            } else if (value == 2) {
                device.serveFile("config.txt", PlcBox.CONFIG.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static void idleFor(int seconds) {
        // Moves the paused main looper's clock forward and runs each task that falls due by then,
        // so the screen's delayed reads of the device happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void typeSn(RecyclerView list, int position, String sn) {
        // A RecyclerView creates row views only once it is measured and laid out; without this,
        // findViewByPosition returns null for the row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        EditText edit = list.getLayoutManager().findViewByPosition(position).findViewById(R.id.et_sn);
        // The field gets focus before its text is set, as when a user types into it.
        edit.requestFocus();
        edit.setText(sn);
    }

    @Test
    public void aBoxWithoutSnsIsSetUpStringByStringAndUploadedWithItsResultCode() {
        // With status 1 the box screen toasts that the device waits for SNs and offers the setup
        // stub; result 2 is what the box answers the upload with, shown below as the SN count
        // error.
        DeviceStandIn box = box(1, 2);
        ActivityController<BatteryBoardDetailActivity> boxScreen = PlcBox.boxScreen(box);
        assertTrue(ShadowToast.showedToast("Device waiting sn"));
        DeviceSession.click(boxScreen.get().findViewById(R.id.stub_go_set));
        ActivityController<PlcSettingActivity> settings = PlcBox.opened(boxScreen, PlcSettingActivity.class);
        PlcSettingActivity screen = settings.get();
        RecyclerView strings = screen.findViewById(R.id.recycler_view);

        ((EditText) screen.findViewById(R.id.et_cb_name)).setText("BOX1");
        DeviceSession.click(screen.findViewById(R.id.tv_edit_voltage));
        PlcBox.pick(1);
        DeviceSession.click(screen.findViewById(R.id.tv_optimizer_type));
        PlcBox.pick(1);
        // Picking the optimizer type brings up a prompt that is confirmed before the string counts
        // are set.
        ScreenSteps.confirm();
        // Wheel positions 1 and 0 give string 1 two optimizers and string 2 one, which is why the
        // SN entry fills two rows, then one.
        PlcBox.tapInRow(strings, 1, R.id.tv_count);
        PlcBox.pick(1);
        PlcBox.tapInRow(strings, 2, R.id.tv_count);
        PlcBox.pick(0);

        DeviceSession.click(screen.findViewById(R.id.rl_add_sn));
        ActivityController<SnInputListActivity> snInput = PlcBox.opened(settings, SnInputListActivity.class);
        RecyclerView sns = snInput.get().findViewById(R.id.sn_list);
        typeSn(sns, 0, "1000000001");
        typeSn(sns, 1, "1000000002");
        DeviceSession.click(snInput.get().findViewById(R.id.tv_option));
        // Row 1 of the option popup switches the entry to string 2, so the next SN goes into its
        // first row.
        PlcBox.popupRow(1);
        typeSn(sns, 0, "2000000001");
        PlcBox.back(snInput, settings);

        assertTrue(screen.findViewById(R.id.tv_upload).isEnabled());
        DeviceSession.click(screen.findViewById(R.id.tv_upload));
        // The upload runs as delayed steps, so the looper is advanced before the device is
        // inspected.
        idleFor(4);
        // One header line ends with the typed box name, then each string gets a line of PV and its
        // number, followed by its SNs in entry order; every line ends with CRLF.
        assertEquals("P2106000001,1500V,2,2,2,BOX1\r\nPV1,1000000001,1000000002\r\nPV2,2000000001\r\n",
                new String(box.receivedFile("sn.txt"), StandardCharsets.UTF_8));
        assertEquals("Sn count error", ShadowToast.getTextOfLatestToast());
        // After result 2, no command follows the file request, so the word still reads 1.
        assertEquals(1, box.holdingWord(PlcBox.COMMAND));
    }

    /** The settings that "Set" opens on the box data view of a box that took the upload (result 4). */
    static ActivityController<PlcSettingActivity> uploaded(DeviceStandIn box, ActivityController<BatteryBoardDetailActivity> boxScreen) {
        DeviceSession.click(boxScreen.get().findViewById(R.id.tv_option));
        ActivityController<PlcSettingActivity> settings = PlcBox.opened(boxScreen, PlcSettingActivity.class);
        DeviceSession.click(settings.get().findViewById(R.id.tv_upload));
        // Result 4 lets the upload go on after the file is sent; eight seconds of looper time let
        // its later commands run, and the grant answers the permission request it raises.
        idleFor(8);
        DeviceSession.givePermissions();
        return settings;
    }

    @Test
    public void theCommunicationCheckMarksTheOptimizersThatFailedForTheirSnEntry() {
        // The check saves the configuration the box served to external storage, so storage is
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The failure word starts with a fixed bit pattern, and after a read the hook sets it to
        // 0xFFFF. The asserts below show the effect: string 2 gets a failure mark and its first SN
        // row a tip, and string 1 gets none.
        DeviceStandIn box = box(0, 4).input(PlcBox.PROGRESS, 5, 5).input(PlcBox.FAILED, 2 << 10 | 1 << 4)
                .whenRead(PlcBox.FAILED, (device, address) -> device.input(PlcBox.FAILED, 0xFFFF));
        ActivityController<PlcSettingActivity> settings = uploaded(box, PlcBox.boxScreen(box));
        RecyclerView strings = settings.get().findViewById(R.id.recycler_view);

        // The last command written is 3, and the bytes that command 2 made the box serve are saved
        // unchanged as BOX1_3.csv in the PLC directory.
        assertEquals(3, box.holdingWord(PlcBox.COMMAND));
        assertEquals(PlcBox.CONFIG, new String(FileUtils.readFileBytes(new File(PlcUtils.getPlcDir(), "BOX1_3.csv")), StandardCharsets.UTF_8));
        assertEquals("Communication err", text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_content));
        assertEquals(View.GONE, strings.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_fail).getVisibility());
        PlcBox.tapInRow(strings, 2, R.id.iv_fail);
        SnInputListActivity snInput = PlcBox.opened(settings, SnInputListActivity.class).get();
        assertEquals("String 2 SN", ((TextView) snInput.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView sns = snInput.findViewById(R.id.sn_list);
        sns.measure(0, 0);
        sns.layout(0, 0, 1080, 1920);
        // Only string 2's first SN row is flagged; the second keeps its tip INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, sns.getLayoutManager().findViewByPosition(0).findViewById(R.id.iv_tip).getVisibility());
        assertEquals(View.INVISIBLE, sns.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_tip).getVisibility());
    }

    @Test
    public void aCheckWithoutFailuresStartsTheOptimizersAndTheBoxViewReadsTheBoxAnew() {
        // With no failure word set, the check finds no failed optimizers.
        DeviceStandIn box = box(0, 4).input(PlcBox.PROGRESS, 5, 5);
        ActivityController<BatteryBoardDetailActivity> boxScreen = PlcBox.boxScreen(box);
        // Switching the title to the second popup row first means the final "String 1" title can
        // only come from the view reloading the box.
        DeviceSession.click(boxScreen.get().findViewById(R.id.tv_title));
        PlcBox.popupRow(1);
        ActivityController<PlcSettingActivity> settings = uploaded(box, boxScreen);

        // When the check passes, 4 is the last command written and the settings screen finishes
        // itself.
        assertEquals(4, box.holdingWord(PlcBox.COMMAND));
        assertTrue(settings.get().isFinishing());
        PlcBox.back(settings, boxScreen);
        assertEquals("Upload complete tip", text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_content));
        ScreenSteps.confirm();
        // Confirming the tip writes command 2, so the box serves its configuration again and the
        // view starts over at string 1.
        assertEquals(2, box.holdingWord(PlcBox.COMMAND));
        assertEquals("String 1", ((TextView) boxScreen.get().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theSettingsOfADualOutputBoxOfferUpToTwentyOptimizersAString() {
        ActivityController<BatteryBoardDetailActivity> boxScreen = PlcBox.boxScreen(PlcBox.device(0, PlcBox.DUAL, PlcBox.DUAL_READINGS));
        DeviceSession.click(boxScreen.get().findViewById(R.id.tv_option));
        PlcSettingActivity screen = PlcBox.opened(boxScreen, PlcSettingActivity.class).get();
        assertEquals("1500V Dual output", ((TextView) screen.findViewById(R.id.tv_edit_voltage)).getText() + " "
                + ((TextView) screen.findViewById(R.id.tv_optimizer_type)).getText());
        PlcBox.tapInRow(screen.findViewById(R.id.recycler_view), 1, R.id.tv_count);
        // The wheel is zero-based, so a maximum of 19 offers counts 1 to 20 for a string of a dual
        // output box.
        assertEquals(19, PlcBox.wheel().getMaxValue());
    }

    @Test
    public void anUnfinishedEditWithBlankSnsIsRestoredWithItsCounts() {
        // Storage is mounted because leaving the screen keeps the unfinished edit there, which the
        // restore prompt below relies on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<BatteryBoardDetailActivity> boxScreen = PlcBox.boxScreen(box(1, 2));
        DeviceSession.click(boxScreen.get().findViewById(R.id.stub_go_set));
        ActivityController<PlcSettingActivity> settings = PlcBox.opened(boxScreen, PlcSettingActivity.class);
        RecyclerView strings = settings.get().findViewById(R.id.recycler_view);
        PlcBox.tapInRow(strings, 1, R.id.tv_count);
        PlcBox.pick(1);
        PlcBox.tapInRow(strings, 2, R.id.tv_count);
        PlcBox.pick(0);
        DeviceSession.click(settings.get().findViewById(R.id.rl_add_sn));
        ActivityController<SnInputListActivity> snInput = PlcBox.opened(settings, SnInputListActivity.class);
        typeSn(snInput.get().findViewById(R.id.sn_list), 0, "1000000001");
        PlcBox.back(snInput, settings);
        DeviceSession.givePermissions();
        PlcBox.back(settings, boxScreen);

        DeviceSession.click(boxScreen.get().findViewById(R.id.stub_go_set));
        PlcSettingActivity screen = PlcBox.opened(boxScreen, PlcSettingActivity.class).get();
        assertEquals("An unfinished edit was saved. Restore it?", text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_content));
        ScreenSteps.confirm();
        strings = screen.findViewById(R.id.recycler_view);
        strings.measure(0, 0);
        strings.layout(0, 0, 1080, 1920);
        // Counts 2 and 1 come back from wheel positions 1 and 0, even though string 1 has one
        // blank SN and string 2 none filled in.
        assertEquals("2 1", ((TextView) strings.getLayoutManager().findViewByPosition(1).findViewById(R.id.tv_count)).getText() + " "
                + ((TextView) strings.getLayoutManager().findViewByPosition(2).findViewById(R.id.tv_count)).getText());
        assertTrue(screen.findViewById(R.id.rl_add_sn).isEnabled());
    }
}
