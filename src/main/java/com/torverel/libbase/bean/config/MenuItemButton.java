/*
 * Holds the integer value parsed from a button element of the device's internal system
 * configuration.
 */
package com.torverel.libbase.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-按钮
 */
public class MenuItemButton implements Serializable {

    private static final long serialVersionUID = 3402981356120449731L;
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 解析按钮配置: the value that a press writes is required.
     */
    public static MenuItemButton parseSingle(Element element) {
        MenuItemButton button = new MenuItemButton();
        // Throws NumberFormatException when the attribute is absent or not a decimal int, so a
        // malformed element stops the parse instead of giving a button.
        button.setValue(Integer.parseInt(element.getAttribute("value")));
        return button;
    }
}
