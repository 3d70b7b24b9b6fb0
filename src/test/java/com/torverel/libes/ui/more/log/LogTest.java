/*
 * Tests of log download. The first downloads by category through one key, then through the regular
 * log list, and opens a saved file. The second downloads the fault recording, returns a result and
 * checks that the category screen asks for the log export again. The last two stop at the Download
 * tap on the fault recording screen. In one the device sends no file, and in the other storage
 * permission is refused; both check that the Download button is enabled again. Files are read back
 * from iscFiles, prefixed with the device serial.
 */
package com.torverel.libes.ui.more.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.karumi.dexter.DexterActivity;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static String saved(String name) throws Exception {
        // The file name is the serial E2105000001, an underscore and the given name.
        File file = new File(Environment.getExternalStorageDirectory(), "iscFiles/E2105000001_" + name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logsDownloadByCategoryAndTheFileListOpensThem() throws Exception {
        // the device has its system, operation and battery logs
        DeviceStandIn device = EsSession.device().input(EsSession.LOG_STATUS, 0, 7);
        // The device serves file 101 as "system", 102 as "operation" and 103 as "battery". The
        // saved files below are matched by their content.
        EsSession.serves(device, 101, "system".getBytes(), 102, "operation".getBytes(), 103, "battery".getBytes());
        LogCategoryActivity category = EsSession.open(LogCategoryActivity.class, EsSession.moreRow(device, 2, 7));
        // Opening the category screen, from row 7 of the More list at level 2, writes 0x00AA to
        // LOG_EXPORT before any tap.
        assertEquals(0x00AA, device.holdingWord(EsSession.LOG_EXPORT));

        // one key: the logs marked for it
        DeviceSession.click(category.findViewById(com.elmelin.widget.navigationbar.R.id.tv_comm_title_right));
        EsSession.confirm();
        // Three settle steps pass before the system log is checked. A second confirmation then
        // leads to the file list.
        EsSession.settle(3);
        assertEquals("system", saved("system.log"));
        EsSession.confirm();
        LogFileListActivity files = EsSession.open(LogFileListActivity.class, shadowOf(category).getNextStartedActivity());
        String shown = EsSession.shown(files.findViewById(R.id.rv_file_list));
        // One key saves the operation log along with the system log, but not the battery log.
        assertTrue(shown, shown.contains("E2105000001_operation.log") && !shown.contains("battery"));
        // Tapping the first file starts a view intent whose data comes from the app's file
        // provider authority.
        DeviceSession.tapRow((RecyclerView) files.findViewById(R.id.rv_file_list), 0);
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("com.torverel.sunaccess.fileProvider", viewer.getData().getAuthority());

        // regular logs: each that the device has, all selected
        DeviceSession.click(category.findViewById(R.id.libes_ll_regular_log));
        LogDownloadActivity download = EsSession.open(LogDownloadActivity.class, shadowOf(category).getNextStartedActivity());
        // The regular log list has three rows, one for each file the device serves.
        assertEquals(3, ((RecyclerView) download.findViewById(R.id.rv_download_list)).getAdapter().getItemCount());
        ((CheckBox) download.findViewById(R.id.cb_all_checked)).setChecked(true);
        DeviceSession.click(download.findViewById(R.id.btn_download));
        EsSession.settle(4);
        // The content served as "battery" is saved under the name bms.log.
        assertEquals("battery", saved("bms.log"));
    }

    @Test
    public void theFaultRecordingIsReadThenDownloadedAndTheCategoriesRefresh() throws Exception {
        // WAVE_COUNT is set to 1 and 100, which this test treats as one recording. File 104
        // carries "wave".
        DeviceStandIn device = EsSession.device().input(EsSession.WAVE_COUNT, 1, 100);
        EsSession.serves(device, 104, "wave".getBytes());
        LogCategoryActivity category = EsSession.open(LogCategoryActivity.class, EsSession.moreRow(device, 2, 7));
        DeviceSession.click(category.findViewById(R.id.libes_ll_fault_record_log));
        ShadowActivity.IntentForResult opened = shadowOf(category).getNextStartedActivityForResult();
        // The started intent is kept so that its result can be returned to the category screen
        // later.
        FaultRecordLogActivity recording = EsSession.open(FaultRecordLogActivity.class, opened.intent);

        RecyclerView list = recording.findViewById(R.id.libes_fault_record_log_rv_download_list);
        // shown is called only for its effect on the list before its first child is used; its text
        // is not checked.
        EsSession.shown(list);
        assertFalse(recording.findViewById(R.id.libes_fault_record_log_btn_download).isEnabled()); // until one is checked
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_is_download)).setChecked(true);
        DeviceSession.click(recording.findViewById(R.id.libes_fault_record_log_btn_download));
        EsSession.settle(2);
        assertEquals("wave", saved("fault_wave.log"));
        // After a successful download the recording screen sets RESULT_OK for the category screen.
        assertEquals(Activity.RESULT_OK, shadowOf(recording).getResultCode());

        // LOG_EXPORT is cleared first, so 0x00AA afterwards proves that the returned result made
        // the category screen write it again.
        device.holding(EsSession.LOG_EXPORT, 0);
        shadowOf(category).receiveResult(opened.intent, Activity.RESULT_OK, null);
        EsSession.settle(1);
        assertEquals(0x00AA, device.holdingWord(EsSession.LOG_EXPORT));
    }

    /** The fault recording screen of a device with one recording, checked, up to the tap on Download. */
    private static FaultRecordLogActivity recordingAsked(DeviceStandIn device) {
        // These are the same steps as the test above, up to the Download tap. Nothing after the
        // tap is awaited.
        LogCategoryActivity category = EsSession.open(LogCategoryActivity.class, EsSession.moreRow(device, 2, 7));
        DeviceSession.click(category.findViewById(R.id.libes_ll_fault_record_log));
        FaultRecordLogActivity recording = EsSession.open(FaultRecordLogActivity.class, shadowOf(category).getNextStartedActivityForResult().intent);
        RecyclerView list = recording.findViewById(R.id.libes_fault_record_log_rv_download_list);
        EsSession.shown(list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_is_download)).setChecked(true);
        DeviceSession.click(recording.findViewById(R.id.libes_fault_record_log_btn_download));
        return recording;
    }

    @Test
    public void aRecordingThatNeverComesFailsAfterTheRetries() {
        DeviceStandIn device = EsSession.device().input(EsSession.WAVE_COUNT, 1, 100);
        EsSession.serves(device, 104, null); // the device takes each record select but sends no file
        FaultRecordLogActivity recording = recordingAsked(device);
        // Thirty settle steps leave room for all the retries before the failure toast.
        EsSession.settle(30);
        assertTrue(recording.findViewById(R.id.libes_fault_record_log_btn_download).isEnabled());
        assertEquals("Downloading Fault record log failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheProgressAndFreesTheButton() {
        DeviceStandIn device = EsSession.device().input(EsSession.WAVE_COUNT, 1, 100);
        EsSession.serves(device, 104, "wave".getBytes());
        FaultRecordLogActivity recording = recordingAsked(device);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent asked = null; // the screens opened so far, then the permission request
        // The main looper idles 100 ms a step, for at most 50 steps (five seconds). It stops once
        // the started intent is Dexter's permission screen; earlier intents are passed over.
        for (int step = 0; step < 50 && (asked == null || !DexterActivity.class.getName().equals(asked.getComponent().getClassName())); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, asked).setup().get();
        // The permission is refused through Dexter's own result callback, with request code 0.
        ask.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(recording.findViewById(R.id.libes_fault_record_log_btn_download).isEnabled());
        // The latest dialog, the download progress, is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
