package com.torverel.sunaccess.application;

import android.content.res.Configuration;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.routes.ARouter$$Root$$app;
import com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi;
import com.torverel.libbase.app.BaseApp;
import com.elmelin.module.libresource.ResourceApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainApplication extends ResourceApplication {

    private static MainApplication instance;
    private String tag = getClass().getSimpleName();
    private String language;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerRoutes();
        BaseApp.getInstance().init(this);
        // The starting language is stored so refreshLanguage can tell a real language change apart
        // from other configuration changes.
        language = Locale.getDefault().getLanguage();
    }

    /**
     * ARouter finds its route table, which its processor makes from the @Route annotations, by
     * scanning the app's dex files; this hands it the table directly, with ARouter's own (its
     * interceptor service, which ARouter's start looks up), before ARouter starts.
     */
    private void registerRoutes() {
        Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
        new ARouter$$Root$$app().loadInto(groups);
        new ARouter$$Root$$arouterapi().loadInto(groups);
        for (Map.Entry<String, Class<? extends IRouteGroup>> group : groups.entrySet()) {
            try {
                LogisticsCenter.addRouteGroupDynamic(group.getKey(), group.getValue().getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLanguage();
    }

    public void refreshLanguage() {
        String currentLanguage = Locale.getDefault().getLanguage();
        // Configuration changes that keep the language, such as rotation, stop here and leave the
        // connection alone.
        if (currentLanguage.equals(language)) {
            return;
        }
        language = currentLanguage;
        releaseBluetoothResources();

    }

    private void releaseBluetoothResources() {
        // Closes GATT and resets the connection before closing all activities.
        if (BaseApp.getInstance() != null) {
            BaseApp.getInstance().getBluetooth().closeBluetoothGatt();
            if (BaseApp.getInstance().getConnectedDevice() != null) {
                BaseApp.getInstance().resetConnection();
            }
        }
        BaseApp.finishAllActivities();
        System.gc();
    }
}
