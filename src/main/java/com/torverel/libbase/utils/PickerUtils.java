package com.torverel.libbase.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bigkoo.pickerview.a_2;
import com.bigkoo.pickerview.c_2;
import com.torverel.resourcelib.R;

import java.util.Calendar;

public class PickerUtils {


    public static c_2 createTimePickerWithRange(Context context,int from,int to, boolean[] type, c_2.b listener) {

        Calendar startCal= Calendar.getInstance();
        startCal.set(from,0,1);
        Calendar endCal=Calendar.getInstance();
        endCal.set(to,0,1);

        c_2 timePickerDialog = new c_2.a(context,listener)
                .ʻ(type)
                .ʼ(context.getString(R.string.I18N_COMMON_CANCLE))
                .ʻ(context.getString(R.string.I18N_COMMON_DETERMINE))
                .ˈ(18)
                .ˆ(20)
                .ʽ("")
                .ʼ(true)
                .ʻ(false)
                .ʿ(context.getResources().getColor(R.color.brand_color))
                .ʻ(context.getResources().getColor(R.color.brand_color))
                .ʼ(context.getResources().getColor(R.color.negative_color))
                .ʾ(-1)
                .ʽ(-1)
                .ʻ(Calendar.getInstance()).ʻ(startCal, endCal)
                .ˉ(context.getResources().getColor(R.color.brand_color))
                .ʻ(2.0f).ʻ();
        return timePickerDialog;
    }
    public static c_2 createTimePicker(Context context, boolean[] type, c_2.b listener) {
        c_2 timePickerDialog = new c_2.a(context,listener)
                .ʻ(type)
                .ʼ(context.getString(R.string.I18N_COMMON_CANCLE))
                .ʻ(context.getString(R.string.I18N_COMMON_DETERMINE))
                .ˈ(18)
                .ˆ(20)
                .ʽ("")
                .ʼ(true)
                .ʻ(false)
                .ʿ(context.getResources().getColor(R.color.brand_color))
                .ʻ(context.getResources().getColor(R.color.brand_color))
                .ʼ(context.getResources().getColor(R.color.negative_color))
                .ʾ(-1)
                .ʽ(-1)
                .ʻ(Calendar.getInstance())
                .ˉ(context.getResources().getColor(R.color.brand_color))
                .ʻ(2.0f).ʻ();
        return timePickerDialog;
    }

    public static a_2 createOptionsPicker(Context context,a_2.b listener) {
        a_2 optionsPicker = new a_2.a(context, listener)
                .ʻ(context.getString(R.string.I18N_COMMON_DETERMINE))
                .ʼ(context.getString(R.string.I18N_COMMON_CANCLE))
                .ʿ(18)
                .ˆ(20)
                .ʻ(context.getResources().getColor(R.color.brand_color))
                .ʼ(context.getResources().getColor(R.color.negative_color))
                .ʾ(-1)
                .ʽ(-1).ˈ(18)
                .ʼ(false)
                .ʻ(false, false, false)//是否循环
                .ʻ(false)
                .ˉ(context.getResources().getColor(R.color.brand_color))
                .ʻ(2.0f)
                .ʻ();
        return optionsPicker;
    }

    public static a_2 createSimpleOptionsPicker(Context context,a_2.b listener) {
        a_2 optionsPicker = new a_2.a(context, listener)
                .ʻ(context.getString(R.string.I18N_COMMON_DETERMINE))
                .ʼ(context.getString(R.string.I18N_COMMON_CANCLE))
                .ʻ(context.getResources().getColor(R.color.brand_color))
                .ʼ(context.getResources().getColor(R.color.negative_color))
                .ˉ(context.getResources().getColor(R.color.brand_color))
                .ʾ(-1)
                .ʻ();
        return optionsPicker;
    }


    public static boolean[] parseTimeType(String timeType) {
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
        String[] dateNum= content.split("\\D+");//按非数字字符切割
        byte[] datas=new byte[0];
        for (String s : dateNum) {
            if(datas.length == 0){
                datas = ByteUtils.longToBytes(Integer.parseInt(s),2);
            }else {

                datas= ByteUtils.concat(datas, ByteUtils.longToBytes(Integer.parseInt(s),2));
            }
        }
        return datas;

    }
}
