package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in for Android-PickerView's WheelTime (the library is not served): the year, month, day,
 * hour, minute and second wheels of TimePickerView. getTime() gives the picked time as text,
 * which TimePickerView reads back with dateFormat.
 */
public class WheelTime {
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final NumberPicker[] wheels = new NumberPicker[6];

    /** type tells which of year, month, day, hour, minute and second are shown. */
    public WheelTime(BasePickerView picker, LinearLayout row, boolean[] type, int startYear, int endYear,
                     boolean cyclic, Calendar date) {
        int[] minimums = {startYear, 1, 1, 0, 0, 0};
        int[] maximums = {endYear, 12, 31, 23, 59, 59};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = picker.addWheel(row);
            wheels[i].setMinValue(minimums[i]);
            wheels[i].setMaxValue(maximums[i]);
            wheels[i].setWrapSelectorWheel(cyclic);
            wheels[i].setVisibility(type != null && i < type.length && type[i] ? View.VISIBLE : View.GONE);
        }
        NumberPicker.OnValueChangeListener monthListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        wheels[0].setOnValueChangedListener(monthListener);
        wheels[1].setOnValueChangedListener(monthListener);
        wheels[0].setValue(date.get(Calendar.YEAR));
        wheels[1].setValue(date.get(Calendar.MONTH) + 1);
        updateDays();
        wheels[2].setValue(date.get(Calendar.DAY_OF_MONTH));
        wheels[3].setValue(date.get(Calendar.HOUR_OF_DAY));
        wheels[4].setValue(date.get(Calendar.MINUTE));
        wheels[5].setValue(date.get(Calendar.SECOND));
    }

    /** The day wheel ends at the last day of the picked month. */
    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        wheels[2].setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** The picked time as "year-month-day hour:minute:second". */
    public String getTime() {
        return wheels[0].getValue() + "-" + wheels[1].getValue() + "-" + wheels[2].getValue() + " "
                + wheels[3].getValue() + ":" + wheels[4].getValue() + ":" + wheels[5].getValue();
    }
}
