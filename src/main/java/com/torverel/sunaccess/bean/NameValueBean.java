package com.torverel.sunaccess.bean;

/**
 * 名称和值: one row of a list such as the About screen's.
 */
public class NameValueBean {

    private final String name;
    private final String value;

    public NameValueBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
