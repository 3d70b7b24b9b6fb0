package com.torverel.libes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.karumi.dexter.DexterActivity;
import com.torverel.libbase.ScreenSteps;
import com.torverel.libes.ui.main.MainActivity;
import com.torverel.libpv.PvScreens;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import standin.device.DeviceStandIn;

/** Test fixture of the storage inverter screens: the registers of src/main/data and the steps the tests share. */
public final class EsSession {

    public static final int DATE = 4001, POWER_COMMAND = 4011, REMOTE_LOCAL = 4012, BMS_COMMAND = 4013,
            RUN_MODE = 4014, FACTORY_RESET = 4015, INIT_SCREENS = 4016, COUNTRY = 4101, RATED_VOLTAGE = 4102,
            OVERVOLTAGE = 4103, HOME = 5011, RATED_POWER = 5040, CURVES = 5101, RUN_INFO = 5501,
            DATA_FORMAT = 1401, FUNCTION_SELECT = 1402, LOG_EXPORT = 1403, CONFIRM = 1404, ADDRESS = 1411,
            PORT = 1412, LOG_STATUS = 1901, WAVE_COUNT = 1903, WAVE_PROGRESS = 1904, ARM = 1911, DSP = 1921,
            LATEST_FAULT = 1951;

    private EsSession() {
    }

    /** The storage inverter of the fixture, its clock at the phone's time. */
    public static DeviceStandIn device() {
        Calendar now = Calendar.getInstance();
        return DeviceSession.storageInverter().holding(DATE, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0);
    }

    /** The storage inverter, connected and behind the login at the level: the Intent of the screen it opens. */
    public static Intent behindLogin(DeviceStandIn device, int level) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        return DeviceSession.behindLogin(DeviceSession.connect(device), level);
    }

    /** The More page's row at the position, tapped as a user taps it: the screen that it opens. */
    public static Intent moreRow(DeviceStandIn device, int level, int position) {
        MainActivity main = open(MainActivity.class, behindLogin(device, level));
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(3));
        ((ListView) main.findViewById(R.id.more_list)).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(2);
        return activity;
    }

    /**
     * Lets the time pass on the phone's main looper, where the app and the device stand-in run, and
     * shows Dexter's screen whenever the app asks for a permission (other screens stay queued).
     */
    public static void settle(int seconds) {
        for (int step = 0; step < seconds * 10; step++) {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                    && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(DexterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts of the view and of all views in it, laid out on a phone's screen, joined by '|'. */
    public static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        for (String text : PvScreens.texts(view)) {
            texts.append(text).append('|');
        }
        return texts.toString();
    }

    /** Turns a wheel of the picker shown last (0 year, 1 month, 2 day, ...) to the value and submits. */
    public static void pick(int wheel, int value) {
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((NumberPicker) ((ViewGroup) picker.getChildAt(1)).getChildAt(wheel)).setValue(value);
        DeviceSession.click(((ViewGroup) picker.getChildAt(0)).getChildAt(2));
        settle(1);
    }

    /** Taps the confirm button of the dialog shown last. */
    public static void confirm() {
        ScreenSteps.confirm();
        settle(1);
    }

    /** Taps the option at the position in the option list of the dialog shown last. */
    public static void choose(int position) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        ScreenSteps.allowNextTap();
        options.performItemClick(null, position, position);
        settle(1);
    }

    /**
     * The device serves each file for the record whose address a write of 功能选择 selects. A record
     * file: the time fields, a 2-byte count, then the values, all high byte first.
     */
    public static void serves(DeviceStandIn device, Object... addressesAndFiles) {
        Map<Integer, byte[]> files = new HashMap<>();
        for (int i = 0; i < addressesAndFiles.length; i += 2) {
            files.put((Integer) addressesAndFiles[i], (byte[]) addressesAndFiles[i + 1]);
        }
        device.whenWritten(FUNCTION_SELECT, (d, address, value) -> {
            if (files.containsKey(value)) {
                d.serveFile("record", files.get(value));
            }
        });
    }

    public static byte[] record(int[] time, int bytesPerValue, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int field : time) {
            word(out, field, 2);
        }
        word(out, values.length, 2);
        for (long value : values) {
            word(out, value, bytesPerValue);
        }
        return out.toByteArray();
    }

    private static void word(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)));
        }
    }
}
