package com.torverel.libbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libpv.ui.more.MoreFragment;
import com.torverel.resourcelib.R;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the libbase screens: reads list rows, taps them, answers dialogs and pickers. */
public final class ScreenSteps {

    private ScreenSteps() {
    }

    private static void laidOut(View view) {
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
    }

    /** The rows that show, as "name=value" ("name=on"/"name=off" for a switch, the name alone else). */
    public static List<String> rows(RecyclerView list) {
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_name);
            if (row.getVisibility() != View.VISIBLE || name == null) {
                continue;
            }
            TextView value = row.findViewById(R.id.tv_value);
            CompoundButton toggle = row.findViewById(R.id.switch_button);
            rows.add(name.getText() + (value != null ? "=" + value.getText()
                    : toggle != null ? (toggle.isChecked() ? "=on" : "=off") : ""));
        }
        return rows;
    }

    public static View row(RecyclerView list, String name) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    public static void tapRow(RecyclerView list, String name) {
        DeviceSession.click(row(list, name));
    }

    public static void toggle(RecyclerView list, String name) {
        allowNextTap();
        ((CompoundButton) row(list, name).findViewById(R.id.switch_button)).toggle();
        DeviceSession.idle();
    }

    /** The app's fast-click filter keeps real time; a user's taps come well apart. */
    public static void allowNextTap() {
        try {
            Field last = FastClickChecker.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.set(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's input and taps its confirm button. */
    public static void enter(String text) {
        ((EditText) dialog().findViewById(R.id.et_input)).setText(text);
        confirm();
    }

    public static void confirm() {
        DeviceSession.click(dialog().findViewById(R.id.btn_confirm));
    }

    /** Picks a row of the latest dialog's list. */
    public static void pick(int position) {
        ListView list = dialog().findViewById(R.id.lv_list);
        allowNextTap();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        DeviceSession.idle();
    }

    /** Sets the wheels that the latest picker shows (year, month, day, hour, minute, second) and submits. */
    public static void pickTime(String submit, int... values) {
        List<View> views = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), views);
        int wheel = 0;
        for (View view : views) {
            if (view instanceof NumberPicker && wheel < values.length) {
                ((NumberPicker) view).setValue(values[wheel++]);
            }
        }
        for (View view : views) {
            if (view instanceof Button && submit.contentEquals(((Button) view).getText())) {
                DeviceSession.click(view);
            }
        }
    }

    /**
     * Behind the login at the given level, taps the row of that text on the PV More tab (the tab
     * alone, without the main screen's other tabs); the screen it starts.
     */
    public static Intent fromPvMore(SplashActivity splash, int level, String row) {
        DeviceSession.behindLogin(splash, level);
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commitNow();
        DeviceSession.idle();
        ListView list = main.findViewById(R.id.more_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof CommonItemBean && row.equals(((CommonItemBean) item).getName())) {
                allowNextTap();
                list.performItemClick(list, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
