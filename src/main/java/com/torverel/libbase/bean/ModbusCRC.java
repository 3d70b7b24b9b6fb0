/*
 * The constructor computes the standard Modbus CRC-16 of a byte array, using the reflected
 * polynomial 0xA001 and a start value of 0xFFFF, and keeps it low byte first as Modbus frames
 * carry it. getSourceWithCRC appends that CRC to the source. checkCRC verifies a received frame
 * whose last two bytes are its CRC.
 */
package com.torverel.libbase.bean;

public class ModbusCRC {
    private byte[] reg;
    private byte[] ploy;
    private byte[] mCRC;
    private byte currentByte;
    private byte lowByte;
    private byte[] source;

    public ModbusCRC(byte[] source) {
        this.mCRC = new byte[2];
        this.reg = new byte[2];
        this.ploy = new byte[2];
        this.source = source;

        // Both values are held as 2-byte little-endian arrays, so reg[0] is the low byte that each
        // data byte is XORed into.
        this.ploy = inttoByteArray(0xA001, 2);
        this.reg = inttoByteArray(0xFFFF, 2);

        for (int i = 0; i < source.length; i++) {

            this.currentByte = source[i];
            reg[0] = (byte) (reg[0] ^ currentByte);

            int num = 8;
            do {
                // The low byte is saved before the shift because its lowest bit is the one shifted
                // out, and that bit decides whether the polynomial is XORed in.
                this.lowByte = reg[0];

                // The shift goes through an int: {0xFF,0xFF} reads as 0xFFFF, shifts to 0x7FFF,
                // and is stored back as {0xFF,0x7F}.
                this.reg = inttoByteArray(byteArraytoInt(this.reg) >> 1, 2);

                if ((lowByte & 1) == 1) {
                    reg[0] = (byte) (reg[0] ^ ploy[0]);
                    reg[1] = (byte) (reg[1] ^ ploy[1]);
                }

            } while (--num != 0);
        }

        // The result shares the register array, and getCRC returns that same array rather than a
        // copy.
        mCRC = reg;
    }


    public byte[] getCRC() {
        return mCRC;
    }

    public byte[] getSourceWithCRC() {
        byte[] destination = new byte[source.length + mCRC.length];
        System.arraycopy(source, 0, destination, 0, source.length);
        System.arraycopy(mCRC, 0, destination, source.length, mCRC.length);
        return destination;
    }


    /**
     * 把int转换为byte数组（低位在前）
     */
    private byte[] inttoByteArray(int res, int length) {
        byte[] targets = new byte[length];
        // Walks the four bytes of an int but writes only the first length of them, so higher bytes
        // are dropped.
        for (int i = 0; i < Integer.SIZE / 8; i++) {
            if (i < length) {
                int offset = i * 8;
                targets[i] = (byte) ((res >> offset) & 0xff);
            }
        }
        return targets;
    }

    /**
     * 把byte数组转换为int
     */
    private int byteArraytoInt(byte[] targets) {
        int res = 0;
        for (int i = 0; i < targets.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending.
            res = res + ((targets[i] & 0xff) << (8 * i));
        }
        return res;
    }

    public static boolean checkCRC(byte[] commands) {
        boolean isOk = false;
        // A frame needs at least one data byte plus the two CRC bytes.
        if (commands.length <= 2) {
            return false;
        }

        byte[] source = new byte[commands.length - 2];
        byte[] b_crc = new byte[2];

        // The last two bytes are the received CRC, and they are compared with one computed over
        // all earlier bytes.
        System.arraycopy(commands, source.length, b_crc, 0, 2);
        System.arraycopy(commands, 0, source, 0, source.length);

        ModbusCRC modbusCRC = new ModbusCRC(source);

        if (modbusCRC.getCRC()[0] == b_crc[0] && modbusCRC.getCRC()[1] == b_crc[1]) {
            isOk = true;
        }
        return isOk;
    }
}
