/*
 * Holds the two raw register values that mean on and off for a switch control, read as ints from
 * the on and off attributes.
 */
package com.torverel.sunaccess.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MenuItemSwitch implements Serializable {
    private int onValue;
    private int offValue;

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
     * Any value other than onValue counts as off, and offValue is not consulted. For example, with
     * on=1 and off=0, a value of 2 gives false.
     */
    public boolean getSwitchStatus(long value) {
        return value == onValue;
    }

    public static MenuItemSwitch parseSingle(Element element) {
        MenuItemSwitch mis = new MenuItemSwitch();
        mis.setOnValue(Integer.parseInt(element.getAttribute("on")));
        mis.setOffValue(Integer.parseInt(element.getAttribute("off")));
        return mis;
    }
}
