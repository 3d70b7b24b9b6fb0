/*
 * Names the logic operators "or" and "and", with matching Gson names. getEnum maps text to an
 * operator without regard to case.
 */
package com.torverel.libbase.bean.config;

import com.google.gson.annotations.SerializedName;

/**
 * 设备系统内部配置-寄存器属性配置-逻辑运算
 */
public enum RefLogicType {

    @SerializedName("or")
    OR("or"),
    @SerializedName("and")
    AND("and");

    private String type;

    RefLogicType(String type) {
        this.type = type;
    }

    /**
     * 解析逻辑运算类型
     */
    public static RefLogicType getEnum(String type) {
        // An empty or unknown type gives OR. A null type throws NullPointerException.
        switch (type.toUpperCase()) {
            case "OR":
                return OR;
            case "AND":
                return AND;
            default:
                return OR;
        }
    }

}
