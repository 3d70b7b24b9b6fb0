/*
 * Computes a 16-bit CRC with polynomial 0x1021 and initial value 0, taking each byte from its
 * highest bit, and stores it as two big-endian bytes. checkCRC splits a frame's last two bytes off
 * and compares them with the CRC of the rest.
 */
package com.torverel.libbase.bean;

public class YmodemCRC {

    private byte[] mCRC = new byte[2];
    private byte[] source;

    public YmodemCRC(byte[] SourceData) {
        source = SourceData;
        final int g = 0x1021;
        int crc = 0x0000;
        // 待校验的二进制数
        for (int i = 0; i < SourceData.length; i++) {
            final int num = SourceData[i];
            // 要对num中的每一位进行模2除法运算
            for (int j = 0; j < 8; j++) {
                // Bits 7 down to 0 of num are read, so the sign extension of a negative byte does
                // not matter. crc can grow past 16 bits, but only bit 15 is tested and the result
                // is masked with 0xFFFF.
                final boolean f = ((num >> 7 - j) & 1) == 1;
                final boolean c = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (f ^ c) {
                    crc ^= g;
                }
            }
        }
        mCRC = inttoByteArray(crc & 0xFFFF, 2);
    }

    /**
     * 将int数值转换为占byteCount位（最多为4位，不然只保留4位）byte数组
     */
    private byte[] inttoByteArray(int i, int byteCount) {
        final byte[] result = new byte[byteCount];
        for (int j = 0; j < 4 && j < byteCount; j++) {
            // Most significant byte first: 0x1234 with byteCount 2 gives {0x12, 0x34}.
            result[byteCount - 1 - j] = (byte) ((i >> (8 * j)) & 0xFF);
        }
        return result;
    }

    public byte[] getCRC() {
        return mCRC;
    }

    public byte[] getSourceWithCRC() {
        final byte[] temp = new byte[source.length + mCRC.length];
        System.arraycopy(source, 0, temp, 0, source.length);
        System.arraycopy(mCRC, 0, temp, source.length, mCRC.length);
        return temp;
    }

    public static boolean checkCRC(final byte[] bytes) {
        // Two bytes or fewer leave no data to check, so the frame is rejected.
        if (bytes.length <= 2) {
            return false;
        }

        final byte[] source = new byte[bytes.length - 2];
        final byte[] check = new byte[2];

        System.arraycopy(bytes, source.length, check, 0, check.length);
        System.arraycopy(bytes, 0, source, 0, source.length);

        final YmodemCRC crc = new YmodemCRC(source);

        if (crc.getCRC()[0] == check[0] && crc.getCRC()[1] == check[1]) {
            return true;
        }
        return false;
    }
}
