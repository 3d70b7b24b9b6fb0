/*
 * Describes a text setting read from an XML element: encode and value are copied as raw attribute
 * strings, and useDefault is a flag. parseSingle is the only code here that fills all three
 * fields.
 */
package com.torverel.libbase.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-文本描述
 */
public class MenuItemString implements Serializable {

    private static final long serialVersionUID = -5695261575935980243L;
    private String encode;
    private boolean useDefault;
    private String value;

    /**
     * 默认构造函数
     */
    public MenuItemString() {}

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 解析文本配置
     */
    public static MenuItemString parseSingle(Element element) {
        MenuItemString itemString = new MenuItemString();
        itemString.setEncode(element.getAttribute("encode"));
        itemString.setValue(element.getAttribute("value"));
        // Only the exact lowercase "true" sets the flag; "TRUE", "1" or a missing attribute all
        // give false.
        itemString.setUseDefault("true".equals(element.getAttribute("useDefault")));
        return itemString;
    }

}
