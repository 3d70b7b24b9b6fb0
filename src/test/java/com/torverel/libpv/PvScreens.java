package com.torverel.libpv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmelin.util.resources.ResourceStrings;
import com.karumi.dexter.DexterActivity;
import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.ScreenSteps;
import com.torverel.libpv.ui.main.MainActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.device.DeviceStandIn;

/** The PV screens as a user reaches them: behind the login, on a connected PV inverter. */
public final class PvScreens {

    private PvScreens() {
    }

    /** The clock of a PV inverter (year, month, day, hour, minute, second, ...). */
    public static final int CLOCK = 2001, FUNCTION_SELECT = 1402;

    /** A PV inverter whose clock runs with the phone's. */
    public static DeviceStandIn inverter() {
        Calendar now = Calendar.getInstance();
        return DeviceSession.pvInverter().holding(CLOCK, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0, 0, 0);
    }

    /** The device sends the file of a log address over YModem once that address is selected. */
    public static DeviceStandIn serving(DeviceStandIn device, Map<Integer, byte[]> files) {
        return device.whenWritten(FUNCTION_SELECT, (d, address, value) -> {
            if (files.containsKey(value)) {
                d.serveFile("file" + value, files.get(value));
            }
        });
    }

    /**
     * A record of a binary record file (FileUtils.readHexRecords): the first fields of the time,
     * the count, the values.
     */
    public static byte[] record(Calendar time, int timeFields, int bytesPerValue, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] fields = {time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)};
        for (int i = 0; i < timeFields; i++) {
            out.write(fields[i] >> 8);
            out.write(fields[i]);
        }
        out.write(values.length >> 8);
        out.write(values.length);
        for (long value : values) {
            for (int i = bytesPerValue - 1; i >= 0; i--) {
                out.write((int) (value >> (8 * i)));
            }
        }
        return out.toByteArray();
    }

    /** Taps the confirm (or the cancel) button of the prompt on screen. */
    public static void answer(boolean confirm) {
        DeviceSession.click(dialog().findViewById(confirm ? R.id.btn_confirm : R.id.btn_cancel));
        settle(1000);
    }

    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types the text into the edit dialog on screen and confirms it. */
    public static void enter(String text) {
        ScreenSteps.enter(text);
        settle(1000);
    }

    /** Taps the option at that position of the select dialog on screen. */
    public static void choose(int position) {
        ScreenSteps.allowNextTap();
        ((ListView) dialog().findViewById(R.id.lv_list)).performItemClick(null, position, position);
        settle(1000);
    }

    /** Sets the wheels of the picker on screen, in their order, and confirms. */
    public static void pick(int... values) {
        ScreenSteps.pickTime("OK", values);
    }

    public static MainActivity main(DeviceStandIn device, int level) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                DeviceSession.behindLogin(DeviceSession.connect(device), level)).setup().get();
        settle(1000);
        return main;
    }

    /** The More tab of the main screen. */
    public static ListView more(MainActivity main) {
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(3));
        settle(1000);
        return main.findViewById(R.id.more_list);
    }

    /** The screen that the More entry of that name opens. */
    public static <T extends Activity> T fromMore(MainActivity main, String entry, Class<T> type) {
        ListView list = more(main);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof CommonItemBean && ((CommonItemBean) item).getName() != null && entry.equals(ResourceStrings.getStringByName(((CommonItemBean) item).getName()))) {
                list.performItemClick(null, i, i);
                return opened(main, type);
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The screen that activity opened last, built and shown. */
    public static <T extends Activity> T opened(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle(1000);
        return screen;
    }

    /** The app asks for a permission, which the phone has given; then it goes on. */
    public static void allow() {
        settle(500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(DexterActivity.class, next).setup();
        }
        settle(1000);
    }

    /** Lets the main looper run for that long, as the device answers and the screens poll. */
    public static void settle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts that a view shows, itself and all inside it, laid out on a phone-sized screen. */
    public static List<String> texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A pull on the list, as the layout reports it. */
    public static void pull(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle(1000);
    }
}
