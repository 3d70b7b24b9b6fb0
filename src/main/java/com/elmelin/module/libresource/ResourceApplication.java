/*
 * Application subclass with multidex support that stores itself in a static field once onCreate
 * has run.
 */
package com.elmelin.module.libresource;

import android.support.multidex.MultiDexApplication;

public class ResourceApplication extends MultiDexApplication {

    private static ResourceApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
}
