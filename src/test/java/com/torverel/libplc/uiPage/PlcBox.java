package com.torverel.libplc.uiPage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.karumi.dexter.DexterActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.device.DeviceStandIn;

/**
 * Test fixture: a PLC box stand-in that holds a configuration of two strings with their readings,
 * the box data view behind the login, and the taps that the PLC screens take.
 */
public final class PlcBox {

    /** Registers of the box (1-based, as PlcCommands sends them less one). */
    public static final int COMMAND = 0x57EF, STATUS = 0x57F0, PROGRESS = 0x57F1, RESULT = 0x57F3, FAILED = 0x57F4,
            SLAVE = 0x57F6, WINDOW = 0x57FE, HOST_IP = 0x5854, CHANNELS = 0x5862;

    public static final String CONFIG = "P2106000001,1000V,2,3,1,BOX1\r\n"
            + "PV1,1000000001,1000000002,1000000003\r\nPV2,2000000001,2000000002\r\n";
    /** One string of seven dual-output optimizers, and its readings: output n at n V and 1 A. */
    public static final String DUAL = "P2106000001,1500V,1,7,2,BOX2\r\n"
            + "PV1,1000000001,1000000002,1000000003,1000000004,1000000005,1000000006,1000000007\r\n";
    public static final int[][] DUAL_READINGS = new int[14][];

    static {
        for (int i = 0; i < DUAL_READINGS.length; i++) {
            DUAL_READINGS[i] = new int[]{0, 100 * (i + 1), 100, 0, 0};
        }
    }

    /** Per string, per optimizer output: energy (0.01 Wh), volts (0.01 V), amps (0.01 A), temperature (0.1 °C), status. */
    public static final int[][][] READINGS = {
            {{123456, 3000, 250, 253, 0}, {0, 65535, 0, 0, 0}, {5000, 3100, 100, -50, 8}},
            {{1000, 2000, 300, 200, 2}, {1000, 2000, 300, 200, 0}}};

    private PlcBox() {
    }

    /** A box in the given status that serves CONFIG on command 2 and shows READINGS. */
    public static DeviceStandIn device(int status) {
        return device(status, CONFIG, READINGS);
    }

    /**
     * A box in the given status that serves the configuration on command 2 and shows the readings
     * of the string picked, 12 records a window, the window moving on 12 after each read.
     */
    public static DeviceStandIn device(int status, String config, int[][]... readings) {
        int[] at = new int[2];
        return DeviceSession.plcBox().input(SLAVE, 3).input(STATUS, status)
                .whenWritten(COMMAND, (device, address, value) -> {
                    if (value == 2) {
                        device.serveFile("config.txt", config.getBytes(StandardCharsets.UTF_8));
                    }
                })
                .whenWritten(WINDOW, (device, address, value) -> show(device, readings, at, value - 1, 0))
                .whenRead(WINDOW, (device, address) -> show(device, readings, at, at[0], at[1] + 12));
    }

    private static void show(DeviceStandIn device, int[][][] readings, int[] at, int string, int first) {
        at[0] = string;
        at[1] = first;
        int[][] records = readings[string];
        device.input(WINDOW, window(first + 1, Arrays.copyOfRange(records, Math.min(first, records.length), Math.min(first + 12, records.length))));
    }

    /** The 80 registers of a window: the first record's number, then 12 records of 6 words from register 8 on. */
    public static int[] window(int first, int[][] records) {
        int[] words = new int[80];
        words[1] = first;
        for (int i = 0; i < records.length; i++) {
            int[] r = records[i];
            System.arraycopy(new int[]{r[0] >>> 16, r[0], r[1], r[2], r[3], r[4]}, 0, words, 8 + 6 * i, 6);
        }
        return words;
    }

    /** The box data view that the login leads to, its first read done, on a phone that gave the app storage and camera. */
    public static ActivityController<BatteryBoardDetailActivity> boxScreen(DeviceStandIn box) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent intent = DeviceSession.behindLogin(DeviceSession.connect(box), 2);
        ActivityController<BatteryBoardDetailActivity> screen = Robolectric.buildActivity(BatteryBoardDetailActivity.class, intent).setup();
        DeviceSession.idle();
        return screen;
    }

    /**
     * The screen that the one given started, shown (with the permissions it asks for) while the one
     * given pauses; Dexter's screen, which asks for a permission first, is shown on the way.
     */
    public static <T extends Activity> ActivityController<T> opened(ActivityController<?> from, Class<T> type) {
        Intent next;
        while (DexterActivity.class.getName().equals((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent().getClassName())) {
            Robolectric.buildActivity(DexterActivity.class, next).setup();
            DeviceSession.idle();
        }
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("opened " + next.getComponent().getClassName());
        }
        from.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        DeviceSession.givePermissions();
        return screen;
    }

    /** Closes the screen and resumes the one under it. */
    public static void back(ActivityController<?> screen, ActivityController<?> under) {
        screen.pause().stop().destroy();
        under.resume();
        DeviceSession.idle();
    }

    /** The wheel of the picker on show. */
    public static NumberPicker wheel() {
        return (NumberPicker) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
    }

    /** Turns the wheel of the picker on show to the index and submits. */
    public static void pick(int index) {
        NumberPicker wheel = wheel();
        wheel.setValue(index);
        ViewGroup bar = (ViewGroup) ((ViewGroup) wheel.getParent().getParent()).getChildAt(0);
        DeviceSession.click(bar.getChildAt(bar.getChildCount() - 1));
    }

    /** Taps a row of the pop-up list on show. */
    public static void popupRow(int index) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) find(popup.getContentView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        DeviceSession.click(list.getChildAt(index));
    }

    /** Taps the view with the id in a row of the list. */
    public static void tapInRow(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        DeviceSession.click(list.getLayoutManager().findViewByPosition(position).findViewById(id));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
