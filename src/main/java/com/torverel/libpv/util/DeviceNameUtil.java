/*
 * Adjusts device names and model strings for display. Names are shortened only for users whose
 * stored level is at least 4.
 */
package com.torverel.libpv.util;

import android.content.Context;

import com.torverel.libbase.utils.AppPreferences;

/**
 * 根据用户权限处理设备名字显示工具类
 */
public class DeviceNameUtil {

    /**
     * 用户等级高于3时，去掉名字中第一个与第二个下划线之间的部分
     */
    public static String getShortName(Context context, String name) {
        int level = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        // For "A_B_C", index1 is 1 and index2 is 3, giving "A" + "_C" = "A_C". A name with fewer
        // than two underscores makes substring throw, and a null name throws too; the catch then
        // falls through to return the name unchanged.
        if (level >= 4) {
            try {
                int index1 = name.indexOf("_");
                int index2 = name.indexOf("_", index1 + 1);
                int length = name.length();
                String subUrl1 = name.substring(0, index1);
                String subUrl2 = name.substring(index2, length);
                return subUrl1 + subUrl2;
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * 返回用于显示的型号，SG125KHV去掉K
     */
    public static String getDisplayModel(String model) {
        if ("SG125KHV".equals(model)) {
            // Removes every "K" in the matched model string, not only the first one.
            return model.replaceAll("K", "");
        }
        return model;
    }
}
