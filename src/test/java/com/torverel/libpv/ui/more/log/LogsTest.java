package com.torverel.libpv.ui.more.log;

import static com.torverel.libpv.PvScreens.opened;
import static com.torverel.libpv.PvScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * EXPORT is read back as a holding register. The other three are served as input registers.
     */
    private static final int EXPORT = 1403, RECORDING_COUNT = 1903, RECORDING_PROGRESS = 1904, LOG_STATE = 1901;

    /** Log categories of a senior user on a device that has the system and operation logs. */
    private static LogCategoryActivity categories(DeviceStandIn device) {
        return PvScreens.fromMore(PvScreens.main(device.input(LOG_STATE, 0, 3), 3), "Log download", LogCategoryActivity.class);
    }

    private static String saved(String name) throws Exception {
        // A saved log is named with a fixed prefix, an underscore and the log's file name, for
        // example iscFiles/A2104000001_system.log.
        File file = new File(Environment.getExternalStorageDirectory(), "iscFiles/A2104000001_" + name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Each download asks for the storage permission first. */
    private static void downloads(int count) {
        // Each loop pass grants one request. Callers pass the number of requests the flow makes,
        // which can exceed the number of files.
        for (int i = 0; i < count; i++) {
            PvScreens.allow();
        }
    }

    @Test
    public void regularLogsDownloadAndOpenFromTheFileList() throws Exception {
        Map<Integer, byte[]> files = new HashMap<>();
        // Files 101 and 102 hold the system and operation logs. The list shows each one's title
        // followed by its file name.
        files.put(101, "system log".getBytes());
        files.put(102, "operation log".getBytes());
        DeviceStandIn device = PvScreens.serving(PvScreens.inverter(), files);
        LogCategoryActivity categories = categories(device);
        // By the time the categories screen is open, 0xAA has been written to EXPORT.
        assertEquals(0xAA, device.holdingWord(EXPORT));

        DeviceSession.click(categories.findViewById(R.id.libpv_ll_regular_log));
        LogDownloadActivity logs = opened(categories, LogDownloadActivity.class);
        assertEquals(Arrays.asList("System log", "system.log", "Operation log", "operation.log"),
                texts(logs.findViewById(R.id.rv_download_list)));
        // Checking all and then downloading fetches both files, and the flow asks for the
        // permission three times for the two files.
        DeviceSession.click(logs.findViewById(R.id.cb_all_checked));
        DeviceSession.click(logs.findViewById(R.id.btn_download));
        downloads(3);
        assertEquals("system log", saved("system.log"));
        assertEquals("operation log", saved("operation.log"));

        // Accepting the dialog after the downloads opens the file list, which holds both saved
        // files.
        PvScreens.answer(true);
        LogFileListActivity list = opened(logs, LogFileListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rv_file_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        DeviceSession.tapRow(rows, 0);
        // Tapping a row starts an ACTION_VIEW intent whose URI uses the app's file provider
        // authority.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.torverel.sunaccess.fileProvider", view.getData().getAuthority());
    }

    @Test
    public void oneKeyDownloadsTheOneKeyLogs() throws Exception {
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(101, "system log".getBytes());
        files.put(102, "operation log".getBytes());
        LogCategoryActivity categories = categories(PvScreens.serving(PvScreens.inverter(), files));

        // The title's right button starts the one-key download after a confirmation, taking two
        // grants for the two files.
        DeviceSession.click(categories.findViewById(R.id.tv_comm_title_right));
        PvScreens.answer(true);
        downloads(2);
        assertEquals("system log", saved("system.log"));
        assertEquals("operation log", saved("operation.log"));
    }

    /** The fault recording log screen, its one entry checked and its download started. */
    private static FaultRecordLogActivity recording(DeviceStandIn device, byte[] file) {
        FaultRecordLogActivity recording = recordingAsked(device, file);
        downloads(1);
        return recording;
    }

    /** The same, up to the tap on Download: the storage permission is not yet asked. */
    private static FaultRecordLogActivity recordingAsked(DeviceStandIn device, byte[] file) {
        device.input(RECORDING_COUNT, 1).whenWritten(PvScreens.FUNCTION_SELECT, (d, address, value) -> {
            if (value == 0x01A1) {
                d.input(RECORDING_PROGRESS, 100); // the device has read its recording
            } else if (value == 104) {
                d.serveFile("recording", file);
            }
        });
        LogCategoryActivity categories = categories(device);
        DeviceSession.click(categories.findViewById(R.id.libpv_ll_fault_record_log));
        FaultRecordLogActivity recording = opened(categories, FaultRecordLogActivity.class);
        RecyclerView rows = recording.findViewById(R.id.libpv_fault_record_log_rv_download_list);
        // Only the first of the rows' texts is compared.
        assertEquals(Collections.singletonList("Fault record log"), texts(rows).subList(0, 1));
        // A RecyclerView has no child views until it is measured and laid out. Without these two
        // calls, getChildAt(0) below would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertFalse(recording.findViewById(R.id.libpv_fault_record_log_btn_download).isEnabled()); // until one is checked
        // Checking the row's box enables Download, and the click then starts the recording flow up
        // to the storage permission request.
        DeviceSession.click(rows.getChildAt(0).findViewById(R.id.cb_is_download));
        DeviceSession.click(recording.findViewById(R.id.libpv_fault_record_log_btn_download));
        return recording;
    }

    @Test
    public void theFaultRecordingLogDownloadsAndTellsTheCategories() throws Exception {
        FaultRecordLogActivity recording = recording(PvScreens.inverter(), "recording".getBytes());
        // The recording is saved as fault_wave.log, and the screen sets RESULT_OK for the
        // categories screen.
        assertEquals("recording", saved("fault_wave.log"));
        assertEquals(Activity.RESULT_OK, shadowOf(recording).getResultCode());
    }

    @Test
    public void anEmptyFaultRecordingFreesTheDownloadButton() {
        // An empty recording still ends the flow: the button is enabled again and the progress
        // dialog is closed.
        FaultRecordLogActivity recording = recording(PvScreens.inverter(), new byte[0]);
        assertTrue(recording.findViewById(R.id.libpv_fault_record_log_btn_download).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecordingThatNeverComesFailsAfterTheRetries() {
        // the device takes each file select but sends no file
        FaultRecordLogActivity recording = recording(PvScreens.inverter(), null);
        // Each of four rounds waits 5000 ms and then grants the permission again for the next try.
        // After the last round the button is enabled and the failure toast is shown.
        for (int attempt = 0; attempt < 4; attempt++) {
            PvScreens.settle(5000);
            downloads(1);
        }
        assertTrue(recording.findViewById(R.id.libpv_fault_record_log_btn_download).isEnabled());
        assertEquals("Downloading Fault record log failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheProgressAndFreesTheButton() {
        FaultRecordLogActivity recording = recordingAsked(PvScreens.inverter(), "recording".getBytes());
        // With the permission denied, Dexter starts its own request activity. The test builds that
        // activity from the next started intent and feeds it a denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PvScreens.settle(500);
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ask.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial, the progress dialog must be closed and the button enabled again.
        PvScreens.settle(1000);
        assertTrue(recording.findViewById(R.id.libpv_fault_record_log_btn_download).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
