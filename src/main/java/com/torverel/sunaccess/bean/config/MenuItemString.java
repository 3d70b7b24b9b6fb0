/*
 * Holds the settings for a text menu value, copied from a string element: the encode text, a
 * value, and a useDefault flag that is set only when the attribute is exactly "true".
 */
package com.torverel.sunaccess.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MenuItemString implements Serializable {

    private String encode;
    private String value;
    private boolean useDefault;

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

    public static MenuItemString parseSingle(Element element) {
        MenuItemString menuItemString = new MenuItemString();
        // The encode and value attributes are kept as raw text; this class neither checks nor
        // applies them.
        menuItemString.setEncode(element.getAttribute("encode"));
        menuItemString.setValue(element.getAttribute("value"));
        menuItemString.setUseDefault("true".equals(element.getAttribute("useDefault")));
        return menuItemString;
    }
}
