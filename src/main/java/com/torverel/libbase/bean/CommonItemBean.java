/*
 * Holds one menu row's label, icon resource id, arrow flag and the Intent it opens; the
 * constructor with a type passes it to the inherited setType, while the empty one leaves the type
 * unset.
 */
package com.torverel.libbase.bean;

import android.content.Intent;

/**
 * 菜单条目: a row of the More and History menus, with its icon, arrow and the screen it opens.
 */
public class CommonItemBean extends PinnedBaseBean {

    private static final long serialVersionUID = 2216407458103952307L;
    private String name;
    private int icon;
    private boolean arrow;
    /**
     * Transient, so the Intent is left out when the item is serialized and is null on a
     * deserialized copy until set again.
     */
    private transient Intent intent;

    public CommonItemBean() {
    }

    public CommonItemBean(int type) {
        setType(type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean hasArrow() {
        return arrow;
    }

    public void setArrow(boolean arrow) {
        this.arrow = arrow;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
