/*
 * Chooses which MenuItem check a Ref feeds: VISIBLE and INVISIBLE feed getVisiable, and ENABLE
 * feeds getEnable. Matching ignores case, and unknown text gives VISIBLE.
 */
package com.torverel.sunaccess.bean.config;

import com.google.gson.annotations.SerializedName;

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

    public static RefType getEnum(String type) {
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
