/*
 * Holds how a numeric menu value is presented: a base value, an accuracy count and a unit suffix,
 * each copied from the attributes of a number element.
 */
package com.torverel.sunaccess.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MenuItemNumber implements Serializable {
    private float baseValue;
    private int accuracy;
    private String suffix;

    public float getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(float baseValue) {
        this.baseValue = baseValue;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public static MenuItemNumber parseSingle(Element element) {
        MenuItemNumber number = new MenuItemNumber();
        // The base and accuracy attributes must parse as a float and an int. A bad value throws
        // NumberFormatException and stops the whole item from parsing.
        number.setBaseValue(Float.parseFloat(element.getAttribute("base")));
        number.setAccuracy(Integer.parseInt(element.getAttribute("accuracy")));
        number.setSuffix(element.getAttribute("suffix"));
        return number;
    }
}
