/*
 * Runs register values through display scaling and back. The raw S16 -1234 with base 0.1 and one
 * decimal shows as -123.4; "1235" at base 0.01 shows as 12.35 and parses back to 1235; and 123.5
 * at base 0.1 gives the raw 1235.
 */
package com.torverel.libbase.utils;

import static org.junit.Assert.assertEquals;

import com.torverel.libbase.bean.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberConverterTest {

    @Test
    public void scalesRegisterValuesForDisplayAndBack() {
        Operation power = new Operation();
        power.setDateType("S16");
        power.setBaseValue(0.1f);
        power.setAccuracy(1);

        assertEquals("-123.4", ValueFormatter.formatValue(power, null, ByteUtils.longToBytes(-1234, 2)));
        assertEquals("12.35", NumberConverter.formatWithBase("1235", "0.01"));
        assertEquals("1235", NumberConverter.parseWithBase("12.35", "0.01"));
        assertEquals(1235L, (long) NumberConverter.toRawValue(123.5, 0.1f));
    }
}
