/*
 * Maps each control kind to the lowercase string Gson reads and writes, and getIndex turns that
 * string into a position from 0 to 3.
 */
package com.torverel.libbase.bean.developer;

import com.google.gson.annotations.SerializedName;

public enum ControlType {
    @SerializedName("button")
    BUTTON("button"),
    @SerializedName("input")
    INPUT("input"),
    @SerializedName("selectable")
    SELECTABLE("selectable"),
    @SerializedName("switch")
    SWITCH("switch");

    private String type;

    ControlType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 获取type的数字下标
     */
    public int getIndex() {
        // The stored string is compared, not the constant, so BUTTON, INPUT and SELECTABLE give 0,
        // 1 and 2, and SWITCH falls through to 3.
        int index;
        if ("button".equals(getType())) {
            index = 0;
        } else if ("input".equals(getType())) {
            index = 1;
        } else if("selectable".equals(getType())){
            index = 2;
        } else {
            index = 3;
        }
        return index;
    }

}
