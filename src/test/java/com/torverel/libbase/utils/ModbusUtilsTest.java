/*
 * Checks the Modbus frames that ModbusUtils builds against fixed byte strings: one read frame
 * built from a Register, and one write frame built from an address, a register count and the value
 * bytes. The test then verifies the write frame's CRC and breaks it.
 */
package com.torverel.libbase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torverel.libbase.bean.ModbusCRC;
import com.torverel.libbase.bean.config.ReadType;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.bean.developer.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModbusUtilsTest {

    @Test
    public void readFrameOfAnInputRegisterCarriesTheZeroBasedAddressAndCrc() {
        Register register = new Register(DataType.U32);
        register.setDataType(DataType.U32);
        register.setAddress(5001);
        register.setReadType(ReadType.READ);

        assertArrayEquals(ByteUtils.hexStringToBytes("010413880002F565"), ModbusUtils.buildRegisterReadFrame(register));
    }

    @Test
    public void writeFrameCountsRegistersAndBytes() {
        byte[] frame = ModbusUtils.buildWriteFrame(5001, 1, ByteUtils.longToBytes(100, 2));

        assertArrayEquals(ByteUtils.hexStringToBytes("0110138800010200649BF2"), frame);
        assertTrue(ModbusCRC.checkCRC(frame));
        // Flipping the low bit of byte 6, which sits ahead of the two trailing CRC bytes, must
        // make checkCRC fail, so the check really compares the stored CRC with the bytes.
        frame[6] ^= 1;
        assertFalse(ModbusCRC.checkCRC(frame));
    }
}
