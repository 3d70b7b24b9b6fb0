/*
 * Builds pickerview time and option pickers with one shared look: localized cancel and confirm
 * labels, brand colours and white backgrounds. parseTimeType turns a date or time pattern into the
 * six column flags that the time builders take as type. parseDigitsToBytes packs the numbers found
 * in a string into two-byte fields.
 */
package com.torverel.libbase.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.torverel.resourcelib.R;

import java.util.Calendar;

public class PickerUtils {


    public static TimePickerView createTimePickerWithRange(Context context,int from,int to, boolean[] type, TimePickerView.OnTimeSelectListener listener) {

        // Only year, month and day are set, so each bound is January 1 of its year, keeping the
        // current time of day; the selectable span therefore ends on the first day of the to year.
        Calendar startCal= Calendar.getInstance();
        startCal.set(from,0,1);
        Calendar endCal=Calendar.getInstance();
        endCal.set(to,0,1);

        // A colour of -1 is the ARGB int 0xFFFFFFFF, opaque white. The picker opens on the current
        // moment and closes on an outside tap.
        TimePickerView timePickerDialog = new TimePickerView.Builder(context,listener)
                .setType(type)
                .setCancelText(context.getString(R.string.I18N_COMMON_CANCLE))
                .setSubmitText(context.getString(R.string.I18N_COMMON_DETERMINE))
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(context.getResources().getColor(R.color.brand_color))
                .setSubmitColor(context.getResources().getColor(R.color.brand_color))
                .setCancelColor(context.getResources().getColor(R.color.negative_color))
                .setTitleBgColor(-1)
                .setBgColor(-1)
                .setDate(Calendar.getInstance()).setRangDate(startCal, endCal)
                .setTextColorCenter(context.getResources().getColor(R.color.brand_color))
                .setLineSpacingMultiplier(2.0f).build();
        return timePickerDialog;
    }
    public static TimePickerView createTimePicker(Context context, boolean[] type, TimePickerView.OnTimeSelectListener listener) {
        // Same setup as the ranged picker but without setRangDate, so the library's default range
        // applies.
        TimePickerView timePickerDialog = new TimePickerView.Builder(context,listener)
                .setType(type)
                .setCancelText(context.getString(R.string.I18N_COMMON_CANCLE))
                .setSubmitText(context.getString(R.string.I18N_COMMON_DETERMINE))
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText("")
                .setOutSideCancelable(true)
                .isCyclic(false)
                .setTitleColor(context.getResources().getColor(R.color.brand_color))
                .setSubmitColor(context.getResources().getColor(R.color.brand_color))
                .setCancelColor(context.getResources().getColor(R.color.negative_color))
                .setTitleBgColor(-1)
                .setBgColor(-1)
                .setDate(Calendar.getInstance())
                .setTextColorCenter(context.getResources().getColor(R.color.brand_color))
                .setLineSpacingMultiplier(2.0f).build();
        return timePickerDialog;
    }

    public static OptionsPickerView createOptionsPicker(Context context,OptionsPickerView.OnOptionsSelectListener listener) {
        // Unlike the time pickers, this one ignores outside touches, and none of its three columns
        // wraps around at its ends.
        OptionsPickerView optionsPicker = new OptionsPickerView.Builder(context, listener)
                .setSubmitText(context.getString(R.string.I18N_COMMON_DETERMINE))
                .setCancelText(context.getString(R.string.I18N_COMMON_CANCLE))
                .setSubCalSize(18)
                .setTitleSize(20)
                .setSubmitColor(context.getResources().getColor(R.color.brand_color))
                .setCancelColor(context.getResources().getColor(R.color.negative_color))
                .setTitleBgColor(-1)
                .setBgColor(-1).setContentTextSize(18)
                .setOutSideCancelable(false)
                .setCyclic(false, false, false)//是否循环
                .isCenterLabel(false)
                .setTextColorCenter(context.getResources().getColor(R.color.brand_color))
                .setLineSpacingMultiplier(2.0f)
                .build();
        return optionsPicker;
    }

    public static OptionsPickerView createSimpleOptionsPicker(Context context,OptionsPickerView.OnOptionsSelectListener listener) {
        // Sets only labels, button and centre-text colours and a white title bar, leaving sizes,
        // wrapping and outside-touch behaviour to the library defaults.
        OptionsPickerView optionsPicker = new OptionsPickerView.Builder(context, listener)
                .setSubmitText(context.getString(R.string.I18N_COMMON_DETERMINE))
                .setCancelText(context.getString(R.string.I18N_COMMON_CANCLE))
                .setSubmitColor(context.getResources().getColor(R.color.brand_color))
                .setCancelColor(context.getResources().getColor(R.color.negative_color))
                .setTextColorCenter(context.getResources().getColor(R.color.brand_color))
                .setTitleBgColor(-1)
                .build();
        return optionsPicker;
    }


    public static boolean[] parseTimeType(String timeType) {
        // Flags run year, month, day, hour, minute, second, as the yyyy-MM-dd case shows.
        // yyyy-MM-dd sets the first three, HH:mm:ss the last three, and HH:mm only hour and
        // minute. Null, empty or any other pattern leaves all six false.
        boolean[] type = new boolean[6];
        if(TextUtils.isEmpty(timeType)){
            return type;
        }
        if ("yyyy-MM-dd".equals(timeType)) {
            int len = type.length;
            for (int i = 0; i < len; i++) {
                if (i < 3) {
                    type[i] = true;
                } else {
                    type[i] = false;
                }
            }
        }
        if ("HH:mm:ss".equals(timeType)) {
            int len = type.length;
            for (int i = 0; i < len; i++) {
                if (i >= 3) {
                    type[i] = true;
                } else {
                    type[i] = false;
                }
            }
        }
        if ("HH:mm".equals(timeType)) {
            int len = type.length;
            for (int i = 0; i < len; i++) {
                if (i >= 3 && i < 5) {
                    type[i] = true;
                } else {
                    type[i] = false;
                }
            }
        }
        return type;
    }

    public static byte[] parseDigitsToBytes(String content){
        if(TextUtils.isEmpty(content)){
            return null;
        }
        // Runs of non-digits act as separators, so a leading separator produces an empty first
        // token, which the loop skips.
        String[] dateNum= content.split("\\D+");//按非数字字符切割
        byte[] datas=new byte[0];
        for (String s : dateNum) {
            if (s.isEmpty()) {
                continue;
            }
            if(datas.length == 0){
                // Each number becomes a 2-byte field appended in order: 12:30:45 gives 6 bytes.
                // Text with no digits gives an empty array, and a digit run beyond int range makes
                // parseInt throw NumberFormatException.
                datas = ByteUtils.longToBytes(Integer.parseInt(s),2);
            }else {

                datas= ByteUtils.concat(datas, ByteUtils.longToBytes(Integer.parseInt(s),2));
            }
        }
        return datas;

    }
}
