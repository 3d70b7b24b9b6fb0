/*
 * Names the formats a register value can take, with Gson using the same uppercase string for each
 * constant; getEnum maps free text back to a constant without regard to case.
 */
package com.torverel.libbase.bean.developer;

import com.google.gson.annotations.SerializedName;

/**
 * @Description: 数据类型
 */

public enum DataType {
    @SerializedName("U16")
    U16("U16"),
    @SerializedName("U32")
    U32("U32"),
    @SerializedName("S16")
    S16("S16"),
    @SerializedName("S32")
    S32("S32"),
    @SerializedName("UTF8")
    UTF8("UTF8"),
    @SerializedName("INT")
    INT("INT");

    /**
     * 当前枚举的类型名
     */
    private String type;

    DataType(String type) {
        this.type = type;
    }

    /**
     * 获取枚举的具体type
     */
    public String getType() {
        return type;
    }

    /**
     * 将传入的type转换为对应的枚举
     *
     * @param type 枚举的类型名
     * @return 对应的枚举
     */
    public static DataType getEnum(String type) {
        // Upper-casing first lets both "u32" and "U32" give U32; a null type throws
        // NullPointerException here.
        switch (type.toUpperCase()) {
            case "U16":
                return U16;
            case "U32":
                return U32;
            case "S16":
                return S16;
            case "S32":
                return S32;
            case "INT":
                return INT;
            // Both "UTF8" and any unrecognised string such as "FLOAT" end here, so an unknown
            // format is read as text rather than rejected.
            default:
                return UTF8;
        }
    }

}
