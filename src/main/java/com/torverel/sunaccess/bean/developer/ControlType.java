/*
 * Lists the four control kinds an item can use, each holding a lowercase string that is also its
 * Gson JSON name.
 */
package com.torverel.sunaccess.bean.developer;

import com.google.gson.annotations.SerializedName;

public enum ControlType {
    @SerializedName("button")
    BUTTON("button"),
    @SerializedName("input")
    INPUT("input"),
    @SerializedName("selectable")
    SELECTABLE("selectable"),
    @SerializedName("switch")
    SWITCH("switch");

    private String type;

    private ControlType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Goes by the current type string: button gives 0, input 1, selectable 2, and any other string
     * 3.
     */
    public int getIndex() {
        return "button".equals(getType()) ? 0 :
                "input".equals(getType()) ? 1 :
                        "selectable".equals(getType()) ? 2 : 3;
    }
}
