/*
 * Defines four privilege levels, with lowercase names for Gson. getEnum maps text to a level
 * without regard to case. getUserLevel ranks the levels from 1 to 4.
 */
package com.torverel.libbase.bean.config;

import com.google.gson.annotations.SerializedName;

/**
 * 权限枚举
 */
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
     * 解析权限
     */
    public static PrivilegeType getEnum(String type) {
        // Unknown text, including an empty attribute, falls back to VISITOR, the lowest level. A
        // null type throws NullPointerException at toUpperCase.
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
     * 根据权限获取用户等级
     */
    public static int getUserLevel(PrivilegeType privilegeType) {
        // Ranks rise in declaration order; for example, SENIOR gives 3. A null privilegeType
        // throws NullPointerException at the switch.
        switch (privilegeType) {
            case VISITOR:
                return 1;
            case CLIENT:
                return 2;
            case SENIOR:
                return 3;
            case DEVELOPER:
                return 4;
            default:
                return 1;
        }
    }

}
