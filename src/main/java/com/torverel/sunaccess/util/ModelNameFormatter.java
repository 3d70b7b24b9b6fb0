/*
 * Removes every K only from the exact model string SG125KHV, giving SG125HV; any other value, null
 * included, is returned unchanged.
 */
package com.torverel.sunaccess.util;

public class ModelNameFormatter {

    public static String formatModelName(String modelName) {
        if ("SG125KHV".equals(modelName)) {
            return modelName.replaceAll("K", "");
        }
        return modelName;
    }
}
