/*
 * Describes an on/off setting as a pair of integers parsed from the "on" and "off" attributes.
 * getSwitchStatus compares a live value against onValue.
 */
package com.torverel.libbase.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-开关
 */
public class MenuItemSwitch implements Serializable {

    private static final long serialVersionUID = 7518599833656138073L;
    private int onValue;
    private int offValue;

    /**
     * 默认构造函数
     */
    public MenuItemSwitch() {}

    public int getOnValue() {
        return onValue;
    }

    public void setOnValue(int onValue) {
        this.onValue = onValue;
    }

    public int getOffValue() {
        return offValue;
    }

    public void setOffValue(int offValue) {
        this.offValue = offValue;
    }

    /**
     * 获取开关状态
     */
    public boolean getSwitchStatus(long currentValue) {
        // Only onValue is checked, so a value equal to neither gives false. For example, with
        // onValue 1, currentValue 2 returns false. The int is widened to long before the
        // comparison.
        return currentValue == onValue;
    }

    /**
     * 解析开关配置
     */
    public static MenuItemSwitch parseSingle(Element element) {
        MenuItemSwitch switchItem = new MenuItemSwitch();
        // A missing or non-numeric "on" or "off" attribute throws NumberFormatException.
        switchItem.setOnValue(Integer.parseInt(element.getAttribute("on")));
        switchItem.setOffValue(Integer.parseInt(element.getAttribute("off")));
        return switchItem;
    }

}
