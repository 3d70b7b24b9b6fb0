/*
 * Static helpers that format numbers with a DecimalFormat pattern, rounding half up. The product
 * helper multiplies exactly with BigDecimal first, and the string helper falls back to its input
 * when it cannot be formatted.
 */
package com.elmelin.util.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 数字格式化工具类
 *
 */

public class DecimalUtils {

    public static String multiplyAndFormat(Object p1, Object p2, String format) {
        // Going through String.valueOf keeps decimal values exact, so 0.1 times 3 gives 0.3 rather
        // than a binary approximation. A null or non-numeric argument throws
        // NumberFormatException.
        BigDecimal result = new BigDecimal(String.valueOf(p1)).multiply(new BigDecimal(String.valueOf(p2)));

        DecimalFormat decimalFormat = new DecimalFormat(format);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(result);
    }

    public static String formatOrDefault(String data, String format) {
        try {
            return format(Double.parseDouble(data), format);
        } catch (Exception exp) {
            // Any failure, including null data or an invalid pattern, returns the raw input
            // unchanged.
            return data;
        }
    }

    public static String format(double data, String format) {
        DecimalFormat decimalFormat = new DecimalFormat(format);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(data);
    }
}
