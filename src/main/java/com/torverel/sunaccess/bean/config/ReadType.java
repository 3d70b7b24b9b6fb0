/*
 * Names two register kinds by the codes 3X and 4X. getEnum falls back to READ for any other text.
 */
package com.torverel.sunaccess.bean.config;

import com.google.gson.annotations.SerializedName;

public enum ReadType {
    @SerializedName("3X")
    READ("3X"),
    @SerializedName("4X")
    WRITE("4X");

    private String type;

    ReadType(String type) {
        this.type = type;
    }

    public static ReadType getEnum(String type) {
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
