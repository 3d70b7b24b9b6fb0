/*
 * Plain holder for one system property: its name, its value and the category it belongs to. Each
 * field has an unchecked get/set pair.
 */
package com.torverel.libes.bean;

public class SystemInfo {
    private String name; // 属性名称
    private String value; // 属性值
    private String type; // 分类名称

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
