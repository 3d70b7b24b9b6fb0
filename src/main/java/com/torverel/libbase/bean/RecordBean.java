package com.torverel.libbase.bean;

import com.bigkoo.pickerview.model.IPickerViewData;
import com.torverel.libbase.utils.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * 记录: one record of a file downloaded from the device, its time and its values as text.
 */
public class RecordBean implements IPickerViewData {

    private final Calendar time;
    private final List<String> datas;
    // 时间格式，记录选择器显示用
    private final String pattern;

    public RecordBean(Calendar time, List<String> datas, String pattern) {
        this.time = time;
        this.datas = datas;
        this.pattern = pattern;
    }

    public Calendar getTime() {
        return time;
    }

    public List<String> getDatas() {
        return datas;
    }

    @Override
    public String getPickerViewText() {
        return DateUtil.formatDate(time.getTime(), pattern);
    }
}
