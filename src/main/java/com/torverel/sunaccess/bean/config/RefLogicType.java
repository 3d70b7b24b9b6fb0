/*
 * Sets how a later Ref joins the running result in MenuItem's visibility and enable checks;
 * unknown text means OR.
 */
package com.torverel.sunaccess.bean.config;

import com.google.gson.annotations.SerializedName;

public enum RefLogicType {
    @SerializedName("or")
    OR("or"),
    @SerializedName("and")
    AND("and");

    private String type;

    RefLogicType(String type) {
        this.type = type;
    }

    public static RefLogicType getEnum(String type) {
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
