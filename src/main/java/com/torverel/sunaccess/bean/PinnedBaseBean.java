/*
 * A serializable base that holds an int type tag; its default 0 equals ITEM, SECTION is 1, and
 * setType accepts any int.
 */
package com.torverel.sunaccess.bean;

import java.io.Serializable;

public class PinnedBaseBean implements Serializable {
    public static final int ITEM = 0;
    public static final int SECTION = 1;
    protected int mType = 0;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
