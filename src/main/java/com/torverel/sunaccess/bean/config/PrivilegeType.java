/*
 * Access levels from lowest to highest. MenuCategory compares their ordinals, so the declaration
 * order is the ranking.
 */
package com.torverel.sunaccess.bean.config;

import com.google.gson.annotations.SerializedName;

public enum PrivilegeType {
    @SerializedName("visitor")
    VISITOR,
    @SerializedName("client")
    CLIENT,
    @SerializedName("senior")
    SENIOR,
    @SerializedName("developer")
    DEVELOPER;

    /**
     * Matching ignores case, and unknown text gives VISITOR, the lowest level.
     */
    public static PrivilegeType getEnum(String type) {
        switch (type.toUpperCase()) {
            case "VISITOR":
                return VISITOR;
            case "CLIENT":
                return CLIENT;
            case "SENIOR":
                return SENIOR;
            case "DEVELOPER":
                return DEVELOPER;
            default:
                return VISITOR;
        }
    }

    /**
     * Maps the levels to 1 through 4 in declaration order, which is the ordinal plus one. VISITOR
     * falls through to the starting value of 1.
     */
    public static int getUserLevel(PrivilegeType type) {
        int level = 1;
        switch (type) {
            case CLIENT:
                level = 2;
                break;
            case SENIOR:
                level = 3;
                break;
            case DEVELOPER:
                level = 4;
                break;
            default:
                break;
        }
        return level;
    }
}
