package com.torverel.libbase.bean;

/**
 * CRC-32 as the STM32 CRC unit computes it: polynomial 0x04C11DB7, start 0xFFFFFFFF, no
 * reflection and no final XOR, over 32-bit words taken little-endian from the data. A last
 * partial word is filled with 0xFF.
 */
public class STM32CRC {

    private static final int POLYNOMIAL = 0x04C11DB7;

    private int crc = 0xFFFFFFFF;
    private final byte[] word = new byte[4];
    private int wordLength = 0;

    public void addData(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            word[wordLength++] = data[i];
            if (wordLength == 4) {
                addWord();
            }
        }
    }

    private void addWord() {
        int value = (word[0] & 0xFF) | (word[1] & 0xFF) << 8 | (word[2] & 0xFF) << 16 | (word[3] & 0xFF) << 24;
        crc ^= value;
        for (int bit = 0; bit < 32; bit++) {
            crc = crc < 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
        }
        wordLength = 0;
    }

    /**
     * The CRC so far, high byte first.
     */
    public byte[] getResult() {
        if (wordLength > 0) {
            while (wordLength < 4) {
                word[wordLength++] = (byte) 0xFF;
            }
            addWord();
        }
        return new byte[]{(byte) (crc >>> 24), (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc};
    }
}
