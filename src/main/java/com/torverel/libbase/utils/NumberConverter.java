package com.torverel.libbase.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Register values and the values shown: shown = raw x base, raw = shown / base. Products and
 * quotients go through BigDecimal built from the text forms, so 3 x 0.1 gives 0.3.
 */
public class NumberConverter {

    private static BigDecimal decimal(Object value) {
        return new BigDecimal(String.valueOf(value));
    }

    /**
     * raw x base with accuracy decimals, rounded half up: (1234, 0.1, 1) gives "123.4".
     */
    public static String formatValue(long raw, float base, int accuracy) {
        return decimal(raw).multiply(decimal(base)).setScale(accuracy, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * raw x base as plain text: ("1234", "0.01") gives "12.34".
     */
    public static String formatWithBase(String raw, String base) {
        return decimal(raw).multiply(decimal(base)).stripTrailingZeros().toPlainString();
    }

    /**
     * shown / base as plain text, the inverse of formatWithBase: ("12.34", "0.01") gives "1234".
     */
    public static String parseWithBase(String shown, String base) {
        return decimal(shown).divide(decimal(base), 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * shown / base. A shown value that a float holds exactly is taken in the float's text form, so a
     * float typed as 0.7 (0.699999988... widened) gives 7 at base 0.1, not 6.99999988.
     */
    public static double toRawValue(double shown, float base) {
        return decimal((float) shown == shown ? (Object) (float) shown : shown).divide(decimal(base), 10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * raw x base.
     */
    public static float scale(float base, long raw) {
        return decimal(raw).multiply(decimal(base)).floatValue();
    }

    public static float multiply(float first, float second) {
        return decimal(first).multiply(decimal(second)).floatValue();
    }

    public static float divide(float dividend, float divisor) {
        return decimal(dividend).divide(decimal(divisor), 10, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * part / whole, for progress.
     */
    public static float ratioOf(int part, int whole) {
        return (float) part / whole;
    }
}
