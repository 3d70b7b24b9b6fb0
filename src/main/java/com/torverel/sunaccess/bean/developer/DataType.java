/*
 * Lists the register data types, each holding the same uppercase string that Gson reads and
 * writes, and maps free text to a constant.
 */
package com.torverel.sunaccess.bean.developer;

import com.google.gson.annotations.SerializedName;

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
    UTF8("UTF8");

    private String type;

    private DataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The match ignores case, so "u32" gives U32, and any text that matches nothing, such as
     * "float", falls to UTF8; a null argument throws NullPointerException.
     */
    public static DataType getEnum(String type) {
        switch (type.toUpperCase()) {
            case "U16":
                return U16;
            case "U32":
                return U32;
            case "S16":
                return S16;
            case "S32":
                return S32;
            default:
                return UTF8;
        }
    }
}
