package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.view.BasePickerView;
import com.bigkoo.pickerview.view.WheelTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for Android-PickerView's TimePickerView (the library is not served): a dialog with a
 * wheel for each field that the type shows; submit hands the picked time to the listener.
 */
public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener timeSelectListener;
    private boolean[] type = {true, true, true, true, true, true};
    private boolean cyclic;
    private int startYear = 1900;
    private int endYear = 2100;
    private Calendar date = Calendar.getInstance();
    private WheelTime wheelTime;

    private TimePickerView(Context context, OnTimeSelectListener timeSelectListener) {
        super(context);
        this.timeSelectListener = timeSelectListener;
    }

    /** The wheels open at this time; null opens them at the current time. */
    public void setDate(Calendar date) {
        this.date = date == null ? Calendar.getInstance() : date;
    }

    @Override
    protected void fillWheels(LinearLayout row) {
        wheelTime = new WheelTime(this, row, type, startYear, endYear, cyclic, date);
    }

    @Override
    protected void onSubmit(View v) {
        Date picked;
        try {
            picked = WheelTime.dateFormat.parse(wheelTime.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        date = Calendar.getInstance();
        date.setTime(picked);
        if (timeSelectListener != null) {
            timeSelectListener.onTimeSelect(picked, v);
        }
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final TimePickerView picker;

        public Builder(Context context, OnTimeSelectListener listener) {
            picker = new TimePickerView(context, listener);
        }

        /** Which of year, month, day, hour, minute and second are shown. */
        public Builder setType(boolean[] type) {
            picker.type = type;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            picker.cancelText = cancelText;
            return this;
        }

        public Builder setSubmitText(String submitText) {
            picker.submitText = submitText;
            return this;
        }

        public Builder setContentSize(int contentSize) {
            picker.contentSize = contentSize;
            return this;
        }

        public Builder setTitleSize(int titleSize) {
            picker.titleSize = titleSize;
            return this;
        }

        public Builder setTitleText(String titleText) {
            picker.titleText = titleText;
            return this;
        }

        public Builder setOutSideCancelable(boolean outSideCancelable) {
            picker.outSideCancelable = outSideCancelable;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            picker.cyclic = cyclic;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            picker.titleColor = titleColor;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            picker.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            picker.cancelColor = cancelColor;
            return this;
        }

        public Builder setTitleBgColor(int titleBgColor) {
            picker.titleBgColor = titleBgColor;
            return this;
        }

        public Builder setBgColor(int bgColor) {
            picker.bgColor = bgColor;
            return this;
        }

        public Builder setDate(Calendar date) {
            picker.setDate(date);
            return this;
        }

        /** The year wheel runs from the start date's year to the end date's year. */
        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            picker.startYear = startDate.get(Calendar.YEAR);
            picker.endYear = endDate.get(Calendar.YEAR);
            return this;
        }

        public Builder setTextColorCenter(int textColorCenter) {
            picker.textColorCenter = textColorCenter;
            return this;
        }

        /** The NumberPicker wheels keep their own spacing, so this changes nothing here. */
        public Builder setLineSpacingMultiplier(float lineSpacingMultiplier) {
            return this;
        }

        public TimePickerView build() {
            return picker;
        }
    }
}
