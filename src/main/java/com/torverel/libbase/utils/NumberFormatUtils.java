package com.torverel.libbase.utils;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers as the user's locale writes them: shown with its decimal separator, parsed back with ".".
 */
public class NumberFormatUtils {

    /**
     * "." or "," as the default locale writes decimals.
     */
    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
    }

    /**
     * "12.5" becomes "12,5" where the locale writes a comma.
     */
    public static String formatNumberString(String number) {
        return number == null ? null : number.replace(".", getDecimalSeparator());
    }

    /**
     * The inverse of formatNumberString: "12,5" becomes "12.5" for parsing.
     */
    public static String formatLocalizedNumber(String number) {
        return number == null ? null : number.replace(getDecimalSeparator(), ".");
    }
}
