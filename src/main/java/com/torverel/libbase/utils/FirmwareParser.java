/*
 * Checks and unpacks a firmware file into a name and payload bytes, returning null at the first
 * failed check. parseFirmware reads the whole file and validates a 64-byte text header. It then
 * decrypts a name block and an about block with the shared AES key and compares each against a
 * CRC32 stored in the header. The about block supplies the payload length and the payload's own
 * CRC32, which is checked on the extracted bytes.
 */
package com.torverel.libbase.utils;

import android.text.TextUtils;

import com.torverel.libbase.bean.AES128;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * 固件解析
 */
public class FirmwareParser {

    /**
     * 固件包
     */
    public static class FirmwarePackage {
        private byte[] data;       // 固件数据
        private String appName;     // 固件名称

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }

    /**
     * 解析固件数据
     * @param firmFile  固件文件
     * @return 固件包（解析失败为null）
     */
    public static FirmwarePackage parseFirmware(File firmFile) {
        FirmwarePackage firmwarePackage = new FirmwarePackage();
        byte[] fileBytes = FileUtils.readBytesFromExternal(firmFile.getParentFile().getName(), firmFile.getName());
        if (fileBytes == null || fileBytes.length < 64) {
            return null;
        }

        byte[] header = new byte[64];
        System.arraycopy(fileBytes,0,header,0,64);
        final String headerString = new String(header, StandardCharsets.UTF_8);
        // The header, decoded as UTF-8, must contain Torverel, IAP and the digit 2 somewhere in
        // its 64 bytes.
        if (headerString == null || !headerString.contains("Torverel") || !headerString.contains("IAP") ||!headerString.contains("2")) {
            return null;
        }
        // APP1 数据长度 4字节
        int fileSizeApp1Len = 4;
        byte[] fileSizeApp1Bytes = new byte[fileSizeApp1Len];
        System.arraycopy(fileBytes, 26, fileSizeApp1Bytes, 0, fileSizeApp1Len);
        // Bytes 26 to 29 hold the name block length, lowest byte first.
        final int fileSizeApp1 = bytesToInt(fileSizeApp1Bytes);

        // Crc32App1 4字节
        int crc32App1Len = 4;
        byte[] crc32App1Bytes = new byte[crc32App1Len];
        System.arraycopy(fileBytes, 32, crc32App1Bytes, 0, crc32App1Len);
        // The CRC fields go through the hex text of their bytes instead of bytesToInt, so the
        // first byte is most significant and the value stays a non-negative long, the form
        // CRC32.getValue() returns.
        final long crc32App1Value = Long.valueOf(ByteUtils.bytesToHexString(crc32App1Bytes), 16);

        // Crc32About 4字节
        int crc32AboutLen = 4;
        byte[] crc32AboutBytes = new byte[crc32AboutLen];
        System.arraycopy(fileBytes, 38, crc32AboutBytes, 0, crc32AboutLen);
        final long crc32AboutValue = Long.valueOf(ByteUtils.bytesToHexString(crc32AboutBytes), 16);

        final int app1DataIndex = 64;
        // Rejects a negative length (last byte 0x80 or more) or one that would run past the file;
        // for a 1000-byte file the largest allowed length is 936.
        if (fileSizeApp1 < 0 || fileSizeApp1 > fileBytes.length - app1DataIndex) {
            return null;
        }
        final int aboutDataIndex = app1DataIndex + fileSizeApp1;

        // 验证并有取出App1
        byte[] app1Bytes = new byte[fileSizeApp1];
        System.arraycopy(fileBytes, app1DataIndex, app1Bytes, 0, fileSizeApp1);
        final byte[] dataApp1AesRealBytes = AES128.decrypt(app1Bytes, AESUtils.getInstance().getAesKey());
        final long crc32App1Calc = crc32(dataApp1AesRealBytes);
        // crc32 returns 0 for null, so the null test keeps a failed decryption from matching a
        // stored CRC of 0.
        if (dataApp1AesRealBytes == null || crc32App1Value != crc32App1Calc) {
            return null;
        } else {
            // 取出固件名称
            final String datApp1AesRealString = new String(dataApp1AesRealBytes, StandardCharsets.UTF_8);
            String beginSigh = "APP=";
            String endSigh = "\r";
            // A missing APP= makes indexOf return -1 and startIndex 3, which the check below
            // rejects. The name runs to the next carriage return or, without one, to the end, so
            // APP=XYZ followed by \r yields XYZ.
            int startIndex = datApp1AesRealString.indexOf(beginSigh, 0) + beginSigh.length();
            if (startIndex < beginSigh.length() || startIndex > datApp1AesRealString.length()) {
                return null;
            }
            int stopIndex = datApp1AesRealString.indexOf(endSigh, startIndex);
            if (stopIndex < startIndex || stopIndex > datApp1AesRealString.length()) {
                stopIndex = datApp1AesRealString.length();
            }
            firmwarePackage.setAppName(datApp1AesRealString.substring(startIndex, stopIndex));
            if (TextUtils.isEmpty(firmwarePackage.getAppName())) {
                return null;
            }
        }

        // 验证并有取出APP_ABOUT
        byte[] aboutBytes = new byte[fileBytes.length - 64 - fileSizeApp1];
        // The about block is everything after the name block, to the end of the file.
        System.arraycopy(fileBytes, aboutDataIndex, aboutBytes, 0, aboutBytes.length);
        final byte[] dataAboutAesRealBytes = AES128.decrypt(aboutBytes, AESUtils.getInstance().getAesKey());
        final long crc32AboutCalc = crc32(dataAboutAesRealBytes);
        if (dataAboutAesRealBytes == null || crc32AboutValue != crc32AboutCalc) {
            return null;
        } else {
            // 取出固件内容的长度和校验和
            final String datAppAboutAesRealString = new String(dataAboutAesRealBytes, StandardCharsets.UTF_8);
            // 取APP块CRC32
            int index = datAppAboutAesRealString.indexOf("APP\r\nCRC=", 0);
            // 取APK_ABOUT_DATA块，数据长度和数据具体内容
            int indexLen = index;
            int indexData = datAppAboutAesRealString.indexOf("CODE=", indexLen);
            // 记录数据长度
            String lenSigh = "LEN=";
            int startIndex = datAppAboutAesRealString.indexOf(lenSigh, indexLen) + lenSigh.length();
            int stopIndex = indexData;
            // The CRC text begins after the 9-character marker APP, CR, LF, CRC= and spans 12
            // characters; upper-casing and removing spaces turn, say, 'ab cd ef 01 ' into ABCDEF01
            // before hex parsing.
            int indexCRC32 = index + 9;
            // LEN= and CODE= are both searched from the marker onward, and LEN= must come before
            // CODE=; the length is the trimmed text between them.
            if (index < 0 || indexData < 0 || startIndex < lenSigh.length() || startIndex > stopIndex
                    || indexCRC32 + 12 > datAppAboutAesRealString.length()) {
                return null;
            }
            final String lenString = datAppAboutAesRealString.substring(startIndex, stopIndex).trim();
            final int len;
            // 取CRC32
            long crc32;
            try {
                len = Integer.parseInt(lenString);
                crc32 = Long.valueOf(datAppAboutAesRealString.substring(indexCRC32, indexCRC32+12).toUpperCase().replace(" ", ""), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            // The string index of CODE= is reused as a byte offset, which lines up while the text
            // before it decodes one byte per character; the payload starts 5 bytes later.
            // Comparing len with the remaining room, not adding, avoids int overflow.
            if (len < 0 || indexData + 5 > dataAboutAesRealBytes.length || len > dataAboutAesRealBytes.length - (indexData + 5)) {
                return null;
            }

            // 判断数据区数据是否正确
            firmwarePackage.setData(new byte[len]);
            System.arraycopy(dataAboutAesRealBytes, indexData + 5, firmwarePackage.getData(), 0, len);
            if (crc32 != crc32(firmwarePackage.getData())) {
                return null;
            }

        }

        return firmwarePackage;

    }

    /**
     * 字节数据转整型数据
     */
    private static int bytesToInt(byte[] bytes) {
        int value = 0;
        // 低字节在前
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is masked to 0–255 and shifted 8 bits per position, so {0x10, 0x27, 0, 0}
            // gives 10000.
            value += (bytes[i] & 0x000000FF) << (8 * i);
        }
        return value;
    }

    /**
     * 校验数据
     */
    private static long crc32(byte[] datas) {
        if (datas == null) {
            return 0;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(datas);
        return crc32.getValue();
    }

}
