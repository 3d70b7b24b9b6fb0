/*
 * Names the two register areas, "3X" for reading and "4X" for writing. getEnum turns text back
 * into an area.
 */
package com.torverel.libbase.bean.config;

import com.google.gson.annotations.SerializedName;

/**
 * 寄存器读取类型
 */
public enum ReadType {

    /**
     * 读
     */
    @SerializedName("3X") READ("3X"),
    /**
     * 写
     */
    @SerializedName("4X") WRITE("4X");

    private String type;

    ReadType(String type) {
        this.type = type;
    }

    /**
     * 解析寄存器读取类型
     */
    public static ReadType getEnum(String type) {
        // Input is upper-cased first, so "4x" also gives WRITE. Any other text gives READ.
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
