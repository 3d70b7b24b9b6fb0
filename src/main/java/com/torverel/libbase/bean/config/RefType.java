/*
 * Names three register-driven UI properties, with Gson names. getEnum maps attribute text to a
 * property without regard to case.
 */
package com.torverel.libbase.bean.config;

import com.google.gson.annotations.SerializedName;

/**
 * 设备系统内部配置-寄存器属性配置-属性
 */
public enum RefType {

    @SerializedName("visible")
    VISIBLE("visible"),
    @SerializedName("enable")
    ENABLE("enable"),
    @SerializedName("invisible")
    INVISIBLE("invisible");

    private String type;

    RefType(String type) {
        this.type = type;
    }

    /**
     * 解析寄存器属性类型
     */
    public static RefType getEnum(String type) {
        // Matching is case-insensitive; for example, "Enable" gives ENABLE. Empty or unknown text
        // gives VISIBLE, and null throws NullPointerException.
        switch (type.toUpperCase()) {
            case "VISIBLE":
                return VISIBLE;
            case "ENABLE":
                return ENABLE;
            case "INVISIBLE":
                return INVISIBLE;
            default:
                return VISIBLE;
        }
    }

}
