package com.torverel.libbase.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.bean.AES128;
import com.torverel.libbase.bean.STM32CRC;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.resourcelib.R;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RomUpdateActivityTest {

    // the update registers, 1-based (the frames carry 0x4E1F, 0x4E24, 0x4E35, 0x4E4C, 0x4ECA)
    private static final int VERSION = 0x4E20, STATUS = 0x4E25, HEADER = 0x4E36, CHUNK = 0x4E4D, MISSING = 0x4ECB;

    /**
     * The device reports its current version as text over the 10 input registers from 1931; the
     * success text must show it next to the new version.
     */
    private final DeviceStandIn device = DeviceSession.pvInverter().inputText(1931, 10, "LCD_SG125HV_A.01.01");
    /**
     * Collects the data words of every written chunk, two bytes per word, in the order the chunks
     * arrive.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * ECB without padding needs input whose length is a multiple of 16, which padded() provides.
     * The key is the AESUtils key string taken as ASCII bytes, so the test encrypts and decrypts
     * as the app does.
     */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(AESUtils.getInstance().getAesKey().getBytes(StandardCharsets.US_ASCII), "AES"));
        return cipher.doFinal(data);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * Rounds the length up to a multiple of 16 and fills the extra bytes with zeros; for example,
     * 25 bytes become 32.
     */
    private static byte[] padded(byte[] data) {
        return Arrays.copyOf(data, (data.length + 15) / 16 * 16);
    }

    /**
     * A firmware file as FirmwareParser reads it: a 64-byte header (marks, the APP block's length
     * little-endian at 26, the CRC-32 of the plain APP and ABOUT blocks at 32 and 38), then both
     * blocks encrypted with the asset key; the ABOUT block carries the code with its length and CRC.
     */
    private static byte[] firmwareFile(String name, byte[] code) throws Exception {
        byte[] app = padded(("APP=" + name + "\r\n").getBytes(StandardCharsets.US_ASCII));
        // The ABOUT text carries the CRC-32 of the code as eight hex digits and its decimal
        // length, followed directly by the raw code bytes.
        byte[] about = padded(ByteUtils.concat(String.format("APP\r\nCRC=%08X    LEN=%dCODE=", crc32(code), code.length)
                .getBytes(StandardCharsets.US_ASCII), code));
        byte[] header = Arrays.copyOf("Torverel IAP2".getBytes(StandardCharsets.US_ASCII), 64);
        // The APP block's length is stored low byte first at 26 and high byte at 27; a 32-byte
        // block gives 0x20 and 0x00.
        header[26] = (byte) app.length;
        header[27] = (byte) (app.length >> 8);
        System.arraycopy(ByteUtils.longToBytes(crc32(app), 4), 0, header, 32, 4);
        System.arraycopy(ByteUtils.longToBytes(crc32(about), 4), 0, header, 38, 4);
        // The header stays plain. Each block is encrypted separately, and because both are already
        // padded to 16 bytes, ECB adds nothing.
        return ByteUtils.concatAll(header, aes(Cipher.ENCRYPT_MODE, app), aes(Cipher.ENCRYPT_MODE, about));
    }

    /**
     * Computes the STM32 CRC over the whole array and turns the result bytes into a long, for
     * comparison with the CRC the screen writes into the header registers.
     */
    private static long stm32Crc(byte[] data) {
        STM32CRC crc = new STM32CRC();
        crc.addData(data, data.length);
        return ByteUtils.bytesToLong(crc.getResult());
    }

    /** The update screen, entered from the PV More menu, listing the files put in iscFiles. */
    private RomUpdateActivity screen() {
        SplashActivity splash = DeviceSession.connect(device);
        // Storage permissions are granted before the screen is built, so it can list the files
        // saved under iscFiles.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RomUpdateActivity activity = Robolectric.buildActivity(RomUpdateActivity.class,
                ScreenSteps.fromPvMore(splash, 3, splash.getString(R.string.I18N_COMMON_FIRMWARE_UPDATE))).setup().get();
        DeviceSession.givePermissions();
        return activity;
    }

    private static void tapFile(RomUpdateActivity activity, String name) {
        ScreenSteps.tapRow((RecyclerView) activity.findViewById(R.id.rv_file_list), name);
        // One second of looper time lets the work posted by the tap run, such as checking the file
        // and showing a toast or dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aFirmwareFileGoesToTheDeviceInChunksAndTheDeviceReportsTheUpdate() throws Exception {
        // code whose image CRC has leading zeros, which the header keeps
        byte[] code = new byte[500];
        Arrays.fill(code, (byte) 0x5A);
        // Bumps the first byte until the STM32 CRC of the FF-supplemented image is below
        // 0x10000000, so its top hex digit is 0. The register check later then shows that the
        // leading zero survives being split into two words.
        for (int i = 0; stm32Crc(AES128.supplementFF(code)) >= 0x10000000L; i++) {
            code[0] = (byte) i;
        }
        // The status word starts at 1. Writing the header sets it to 2, and writing the chunk
        // number equal to the chunk count in HEADER + 22 sets it to 4.
        device.holding(VERSION, 0x0100, 0x0200).holding(STATUS, 1, 0, 0).holding(MISSING, 0, 0, 0, 0, 0)
                .whenWritten(HEADER, (standIn, address, value) -> standIn.holding(STATUS, 2))
                .whenWritten(CHUNK, (standIn, address, number) -> {
                    // Each chunk carries 104 words starting at CHUNK + 4, that is 208 bytes, each
                    // word appended as two bytes.
                    for (int i = 0; i < 104; i++) {
                        received.write(ByteUtils.longToBytes(standIn.holdingWord(CHUNK + 4 + i), 2), 0, 2);
                    }
                    if (number == standIn.holdingWord(HEADER + 22)) {
                        standIn.holding(STATUS, 4);
                    }
                });
        FileUtils.saveBytesToExternal(firmwareFile("LCD_SG125HV_A.01.02", code), "iscFiles", "LCD_SG125HV.SGU");
        RomUpdateActivity activity = screen();
        tapFile(activity, "LCD_SG125HV.SGU");
        // the device's version and the file's are shown for a confirmation
        ScreenSteps.confirm();
        // Five seconds of looper time, one at a time, let the header write and all the chunk
        // writes run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        byte[] image = AES128.supplementFF(code);
        assertEquals("LCD_SG125HV_A.01.02", device.holdingText(HEADER, 15));
        // The image CRC is written as two words, high word first, and they are rejoined here.
        assertEquals(stm32Crc(image), (long) device.holdingWord(HEADER + 17) << 16 | device.holdingWord(HEADER + 18));
        assertEquals(image.length, device.holdingWord(HEADER + 20));
        // Three chunks of 208 bytes make 624 bytes, enough for the image. The received bytes are
        // cut to the image length before they are decrypted.
        assertEquals(3, device.holdingWord(HEADER + 22));
        // The chunks carry the image still encrypted with the asset key, so decrypting them must
        // give back exactly the FF-supplemented code.
        assertArrayEquals(image, aes(Cipher.DECRYPT_MODE, Arrays.copyOf(received.toByteArray(), image.length)));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        String result = ((TextView) activity.findViewById(R.id.tv_success_info)).getText().toString();
        assertTrue(result, result.startsWith("SN:A2104000001\n") && result.contains("LCD_SG125HV_A.01.01") && result.contains("LCD_SG125HV_A.01.02"));
    }

    @Test
    public void aDamagedFileOrOneForAnotherPartIsRefusedBeforeTheUpdateStarts() throws Exception {
        byte[] damaged = firmwareFile("LCD_SG125HV_A.01.02", new byte[100]);
        // The header is 64 bytes and the APP block for this name pads from 25 to 32 bytes, so byte
        // 100 lies inside the encrypted ABOUT block.
        damaged[100] ^= 1;
        FileUtils.saveBytesToExternal(damaged, "iscFiles", "DAMAGED.SGU");
        FileUtils.saveBytesToExternal(firmwareFile("LCD_SH5K_B.01.02", new byte[100]), "iscFiles", "OTHER.SGU");
        RomUpdateActivity activity = screen();
        // The number of writes made before the taps is the baseline: the damaged file must add
        // none.
        int written = device.getWrites().size();

        tapFile(activity, "DAMAGED.SGU");
        assertEquals(activity.getString(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(written, device.getWrites().size());
        tapFile(activity, "OTHER.SGU");
        assertEquals(activity.getString(R.string.I18N_COMMON_PART_NUMBER_DISMATCH),
                ((TextView) ScreenSteps.dialog().findViewById(R.id.tv_content)).getText().toString());
        // only the device's version was read
        assertEquals(written + 1, device.getWrites().size());
    }
}
