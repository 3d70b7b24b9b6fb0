package com.torverel.libbase.bean.developer;

import com.google.gson.annotations.SerializedName;

/**
 * @Description: 地址类型
 */

public enum AddressType {
    @SerializedName("3x")
    READ("3x"),//输入寄存器 read only
    @SerializedName("4x")
    WRITE("4x");//保持寄存器 read write
    /**
     * 当前枚举的类型名
     */
    private String type;

    AddressType(String type) {
        this.type = type;
    }

    /**
     * 获取枚举的具体type
     */
    public String getType() {
        // Returns the same code used for JSON, e.g. "4x" for WRITE.
        return type;
    }

    /**
     * 将传入的type转换为对应的枚举
     *
     * @param type 枚举的类型名
     * @return 对应的枚举
     */
    public static AddressType getEnum(String type) {
        // Matching ignores case, so "3x" and "3X" both give READ. Any other code also falls back
        // to READ, and a null type throws NullPointerException.
        switch (type.toUpperCase()) {
            case "3X":
                return READ;
            case "4X":
                return WRITE;
            default:
                return READ;
        }
    }

}
