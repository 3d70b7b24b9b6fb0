/*
 * Computes the 16-bit Modbus CRC of a byte array in the constructor, starting from 0xFFFF with the
 * reflected polynomial 0xA001, and keeps it low byte first. It can then return the source with the
 * CRC appended, or check a received frame whose last two bytes are its CRC.
 */
package com.torverel.sunaccess.bean;

public class ModbusCRC {

    private byte[] mCRC = new byte[2];
    private byte[] source;
    // reg 校验码
    private byte[] reg = new byte[2];
    private byte[] ploy = new byte[2];
    private byte data;//更新数据
    private byte Op;



    public ModbusCRC(byte[] source) {
        this.source = source;
        // The two-byte arrays are little-endian: 0xA001 becomes {0x01, 0xA0} and 0xFFFF becomes
        // {0xFF, 0xFF}.
        ploy = inttoByteArray(0xA001, 2);
        reg = inttoByteArray(0xFFFF, 2);

        for (int i = 0; i < source.length; i++) {
            data = source[i];
            //与寄存器数据的低位进行异或运算
            reg[0] = (byte) (reg[0] ^ data);
            for (int j = 0; j < 8; j++) {
                // The low byte is saved before the shift, so its lowest bit decides whether the
                // polynomial is XORed in afterwards.
                Op = reg[0];
                // Shifts the whole 16-bit register right by one by joining both bytes into an int,
                // shifting, and splitting it again.
                reg = inttoByteArray((byteArraytoInt(reg) >> 1), 2);
                if((Op&0x01)==0x01){
                    //移出的最低位为1，则与多项码进行异或运算
                    reg[0] = (byte) (reg[0] ^ ploy[0]);
                    reg[1] = (byte)  (reg[1] ^ ploy[1]);
                }
            }
        }
        mCRC = reg;
    }
    public byte[] getCRC(){
        return mCRC;
    }

    public byte[] getSourceWithCRC(){
        byte[] data = new byte[source.length+mCRC.length];
        System.arraycopy(source,0,data,0,source.length);
        System.arraycopy(mCRC,0,data,source.length,mCRC.length);
        return data;
    }

    private byte[] inttoByteArray(int i, int length) {
        byte[] result = new byte[length];
        for (int j = 0; j < 4 && j<length; j++) {
            result[j] = (byte) ((i >> (j * 8)) & 0xff);
        }
        return result;
    }
    private int byteArraytoInt(byte[] bytes){
        int value=0;
        //由于是16位的，所以左移时使用int
        for(int i=0;i<bytes.length;i++){
            value += (bytes[i] & 0Xff) << (i*8);
        }
        return value;
    }

    public static boolean checkCRC(byte[] bytes){
        boolean result = false;
        // Arrays of two bytes or fewer return false. For an 8-byte frame, the first 6 bytes are
        // hashed and the result is compared with bytes 6 and 7.
        if(bytes.length>2){
            byte[] source = new byte[bytes.length -2];
            byte[] crc = new byte[2];
            System.arraycopy(bytes,source.length,crc,0,2);
            System.arraycopy(bytes,0,source,0,source.length);
            ModbusCRC modbusCRC = new ModbusCRC(source);
            result = modbusCRC.getCRC()[0]== crc[0]&&modbusCRC.getCRC()[1] == crc[1];
        }
        return  result;
    }

}
