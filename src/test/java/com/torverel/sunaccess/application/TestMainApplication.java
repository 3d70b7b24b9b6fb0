package com.torverel.sunaccess.application;

import android.support.v4.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.light.LightSensorManager;
import com.torverel.libplc.model.SettingModel;
import com.torverel.libplc.util.PlcCommands;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The app as each test starts it (robolectric.properties): a phone process holds one Application,
 * while Robolectric starts a new one for every test in the same class loader, so the static state
 * that the app and its libraries keep for the process is cleared first.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        clear(BaseApp.class, "instance");
        ((List<?>) read(BaseApp.class, "activities")).clear();
        // the file provider keeps its roots, under the external storage of the test that first asked
        ((Map<?, ?>) read(FileProvider.class, "sCache")).clear();
        clear(AppPreferences.class, "instance");
        clear(Register.class, "registers");
        clear(MenuCategory.class, "menuCategories");
        clear(ToastUtils.class, "toast");
        clear(LightSensorManager.class, "instance");
        clear(SettingModel.class, "instance");
        clear(Dexter.class, "instance");
        set(FastClickChecker.class, "lastClickTime", 0L);
        set(SettingUtils.class, "enabled", true);
        set(PlcCommands.class, "sequence", 0);
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object read(Class<?> type, String name) {
        try {
            return field(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        set(type, name, null);
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            field(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
