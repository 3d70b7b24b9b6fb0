/*
 * Maps the control kind named in menu configuration text to a constant. The SerializedName
 * annotations give Gson the same lowercase names that the XML uses.
 */
package com.torverel.sunaccess.bean.config;

import com.google.gson.annotations.SerializedName;

public enum ControlType {
    @SerializedName("list")
    LIST("list"),
    @SerializedName("number")
    NUMBER("number"),
    @SerializedName("switch")
    SWITCH("switch"),
    @SerializedName("string")
    STRING("string"),
    @SerializedName("section")
    SECTION("section"),
    @SerializedName("blank")
    BLANK("blank");

    private String type;

    ControlType(String type) {
        this.type = type;
    }

    /**
     * Matching ignores case because of toUpperCase, and any text it does not recognize yields
     * BLANK rather than an error.
     */
    public static ControlType getEnum(String type) {
        switch (type.toUpperCase()) {
            case "LIST":
                return LIST;
            case "NUMBER":
                return NUMBER;
            case "SWITCH":
                return SWITCH;
            case "STRING":
                return STRING;
            case "SECTION":
                return SECTION;
            default:
                return BLANK;
        }
    }
}
