/*
 * Builds fixed Modbus request frames for slave 1, one public method per PLC request, each picking
 * a function code, register address and register count. Read requests go through buildFrame and
 * write requests through buildFrameWithData, which add a byte count and payload; both append the
 * CRC via ModbusCRC. The sequence field is a static value only read and written through its two
 * accessors.
 */
package com.torverel.libplc.util;

import com.torverel.libbase.bean.ModbusCRC;
import com.torverel.libbase.utils.ByteUtils;

public class PlcCommands {

    /**
     * Static, so one value is shared by every caller in the process; this class only stores it and
     * never changes it itself.
     */
    private static int sequence = 0;

    public static int getSequence() {
        return sequence;
    }

    public static void setSequence(int value) {
        sequence = value;
    }

    // Modbus request: slave, function, zero-based start address, register count, then CRC
    private static byte[] buildFrame(int slave, int function, int address, int length) {
        // Each field is packed to a fixed width. The address is shifted down by one, so 0x5854
        // goes out as 0x5853.
        byte[] frame = ByteUtils.concatAll(
                ByteUtils.longToBytes(slave, 1),
                ByteUtils.longToBytes(function, 1),
                ByteUtils.longToBytes(address - 1, 2),
                ByteUtils.longToBytes(length, 2)
        );
        return new ModbusCRC(frame).getSourceWithCRC();
    }

    // Write request: same header plus byte count and payload, then CRC
    private static byte[] buildFrameWithData(int slave, int function, int address, int count, byte[] data) {
        // The byte count comes from data.length in one byte. For sendCommandOne, count 1 and
        // payload 00 01 give the body 01 10 57 EE 00 01 02 00 01 before the CRC.
        byte[] frame = ByteUtils.concatAll(
                ByteUtils.longToBytes(slave, 1),
                ByteUtils.longToBytes(function, 1),
                ByteUtils.longToBytes(address - 1, 2),
                ByteUtils.longToBytes(count, 2),
                ByteUtils.longToBytes(data.length, 1),
                data
        );
        return new ModbusCRC(frame).getSourceWithCRC();
    }

    /**
     * Function 0x03 reads holding registers, 0x04 reads input registers and 0x10 writes multiple
     * registers, per the Modbus standard.
     */
    public static byte[] readDeviceInfo() { return buildFrame(0x01, 0x03, 0x5854, 0x04); }
    public static byte[] writeConfig(byte[] cfg) { return buildFrameWithData(0x01, 0x10, 0x5854, 0x04, cfg); }
    public static byte[] writeSettings(byte[] settings) { return buildFrameWithData(0x01, 0x10, 0x5862, 0x08, settings); }
    public static byte[] readState() { return buildFrame(0x01, 0x04, 0x57f6, 0x01); }
    public static byte[] readStatusWord() { return buildFrame(0x01, 0x04, 0x57f0, 0x01); }
    public static byte[] readMeasurement() { return buildFrame(0x01, 0x04, 0x57f1, 0x02); }
    public static byte[] sendCommandOne() { return buildFrameWithData(0x01, 0x10, 0x57ef, 0x01, new byte[]{0x00, 0x01}); }
    public static byte[] readStatusTwo() { return buildFrame(0x01, 0x04, 0x57f3, 0x01); }
    public static byte[] sendCommandTwo() { return buildFrameWithData(0x01, 0x10, 0x57ef, 0x01, new byte[]{0x00, 0x02}); }
    public static byte[] sendCommandThree() { return buildFrameWithData(0x01, 0x10, 0x57ef, 0x01, new byte[]{0x00, 0x03}); }
    public static byte[] sendCommandFour() { return buildFrameWithData(0x01, 0x10, 0x57ef, 0x01, new byte[]{0x00, 0x04}); }
    public static byte[] readStatusThree() { return buildFrame(0x01, 0x04, 0x57f4, 0x01); }
    /**
     * Writes two registers: index + 1 and the constant 1, so index 0 sends the payload 00 01 00
     * 01.
     */
    public static byte[] writeIndex(int index) {
        return buildFrameWithData(0x01, 0x10, 0x57fe, 0x02,
                ByteUtils.concatAll(ByteUtils.longToBytes(index + 1, 2), ByteUtils.longToBytes(1L, 2))
        );
    }
    /**
     * Reads 0x50 (80) registers starting at the address that writeIndex targets.
     */
    public static byte[] readRecords() { return buildFrame(0x01, 0x04, 0x57fe, 0x50); }
}
