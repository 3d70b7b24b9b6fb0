package com.elmelin.util;

import android.app.Application;

import com.elmelin.util.resources.ResourceStrings;

/**
 * 工具库初始化
 */
public class BaseUtil {

    /**
     * Hands the application to the string lookups, which need it before their first call.
     */
    public static void init(Application application) {
        ResourceStrings.setAppContext(application);
    }
}
