/*
 * Tests that connect to a PV device through DeviceSession and download the file it serves after a
 * write to its file select register. The log is downloaded through YmodemClient into a file, and
 * the record through YmodemByteClient into memory. Each callback appends to results, so a test
 * checks its whole outcome, progress steps included, in order. connected() sets up the fixed
 * content and the header fields after the size, and every test calls it before writing.
 */
package com.torverel.libbase.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.device.DeviceStandIn;

/** Log and record downloads as the PV and ES screens make them: the file selected, then YModem. */
@RunWith(RobolectricTestRunner.class)
public class YmodemDownloadTest {

    /**
     * whenWritten and serveFile decide what this device answers.
     */
    private final DeviceStandIn device = DeviceSession.pvInverter();
    /**
     * The expected progress shows 1024-byte steps: 1024, 2048, then 2500 after a 452-byte
     * remainder.
     */
    private final byte[] content = new byte[2500];
    private final List<Object> results = new ArrayList<>();
    /**
     * Empty by default; theSizeEndsWhereMoreHeaderFieldsBegin sets it before it calls the other
     * tests.
     */
    private String fieldsAfterSize = "";

    private SplashActivity connected() {
        // Seed 7 makes the content the same on every run.
        new Random(7).nextBytes(content);
        // the device puts up the file whose address the file select register gets
        device.whenWritten(1402, (standIn, address, value) -> standIn.serveFile("log" + value + ".csv", content, fieldsAfterSize));
        return DeviceSession.connect(device);
    }

    /** Writes the operation as the log screens do, and waits for the device's answer. */
    private static void write(SplashActivity activity, String operation, byte[] data) {
        // The register count is half the byte length, so 4 bytes write 2 registers; with no
        // callback, the answer is only waited for, not checked.
        new AES128ModbusClient(activity).sendCommand(ModbusUtils.buildOperationWriteFrame(activity, operation, data, data.length / 2), null);
        DeviceSession.idle();
    }

    @Test
    public void aLogDownloadsIntoTheAppsFilesUnderTheSnAndItsFileName() {
        LogUpload log = ModbusUtils.findLogUploadsByDescription("故障录波").get(0);
        assertEquals("故障录波", log.getDescription());
        SplashActivity activity = connected();
        // The storage permission is granted before the download starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // the data format 1 and the file's address, in one write (PV)
        write(activity, "数据格式", ByteUtils.concat(ByteUtils.longToBytes(1, 2), ByteUtils.longToBytes(log.getAddress(), 2)));
        new YmodemClient(activity).download(log, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                results.add(file);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }

            @Override
            public void onLoading(long remain, long total) {
                results.add(remain + "/" + total);
            }

            @Override
            public void onFinish() {
            }
        });
        DeviceSession.givePermissions();

        File file = new File(activity.getFilesDir(), "A2104000001_fault_wave.log");
        // Progress reaches the full size in three steps, then the file is reported, with no
        // failure entry.
        assertEquals("[1024/2500, 2048/2500, 2500/2500, " + file + "]", results.toString());
        assertArrayEquals(content, FileUtils.readFileBytes(file));
    }

    @Test
    public void aRecordDownloadsIntoMemory() {
        SplashActivity activity = connected();
        // the file select alone (ES)
        write(activity, "功能选择", ByteUtils.longToBytes(3, 2));
        downloadRecord(activity);

        assertEquals(1, results.size());
        assertArrayEquals(content, (byte[]) results.get(0));
    }

    @Test
    public void anEmptyRecordDownloadsAsEmpty() {
        SplashActivity activity = connected();
        // An empty file replaces the one connected() set up, before the download.
        device.serveFile("record", new byte[0]);
        downloadRecord(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // past the transfer's timeout

        // Even past the timeout, the outcome is a single empty success, not a failure.
        assertEquals(1, results.size());
        assertArrayEquals(new byte[0], (byte[]) results.get(0));
    }

    private void downloadRecord(SplashActivity activity) {
        new YmodemByteClient(activity).download(new YmodemByteClient.OnCompleteCallback() {
            @Override
            public void onSuccess(byte[] result) {
                results.add(result);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }

            @Override
            public void onLoading(long current, long max) {
            }

            @Override
            public void onFinish() {
            }
        });
        DeviceSession.idle();
    }

    @Test
    public void theSizeEndsWhereMoreHeaderFieldsBegin() {
        // the modification time and the mode, as YModem senders put them after the size
        fieldsAfterSize = " 15435025672 100644";
        aRecordDownloadsIntoMemory();
        // Cleared so that the log test's exact list check sees only its own entries.
        results.clear();
        aLogDownloadsIntoTheAppsFilesUnderTheSnAndItsFileName();
    }
}
