/*
 * Adjusts device names and model strings: users above level 3 get a shortened device code, and one
 * model name is rewritten.
 */
package com.torverel.libes.util;

import android.content.Context;

import com.torverel.libbase.utils.AppPreferences;

/**
 * 设备名称转换
 */
public class DeviceNameUtils {
    /**
     * 用户等级大于3时 去掉设备名称中第一个与第二个"_"之间的部分
     */
    public static String simplifyDeviceCode(Context context, String code) {
        // For levels above 3, the part from the first underscore up to the second is cut, so
        // "AB_CD_EF" becomes "AB_EF". With fewer than two underscores substring throws, and the
        // name comes back unchanged.
        int level = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        if (level > 3) {
            try {
                // 获取第一个"_"的位置
                int position1 = code.indexOf("_");
                // 获取第二个"_"的位置
                int position2 = code.indexOf("_", position1 + 1);
                int count = code.length();
                String str1 = code.substring(0, position1);
                String str2 = code.substring(position2, count);
                code = str1 + str2;
            } catch (Exception e) {
                // 格式不符时返回原名称
            }
        }
        return code;
    }

    /**
     * 设备型号 兼容
     */
    public static String normalizeModelName(String sn) {
        // Only "SG125KHV" changes, to "SG125HV". Any other value, null included, comes back
        // unchanged.
        if ("SG125KHV".equals(sn)) {
            sn = sn.replaceAll("K", "");
        }
        return sn;
    }
}
