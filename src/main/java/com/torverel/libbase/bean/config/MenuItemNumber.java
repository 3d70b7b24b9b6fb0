/*
 * Holds a number control's base value, decimal accuracy and display suffix, all parsed from the
 * number element.
 */
package com.torverel.libbase.bean.config;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * 数字型控件
 */
public class MenuItemNumber implements Serializable {
	private static final long serialVersionUID = 5540033067464863261L;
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

	public static MenuItemNumber parseSingle(Element node) {
		MenuItemNumber number = new MenuItemNumber();
		// base and accuracy are required: a missing attribute reads as an empty string and the
		// parse throws NumberFormatException, while a missing suffix simply stays empty.
		number.setBaseValue(Float.parseFloat(((Element) node).getAttribute("base")));
		number.setAccuracy(Integer.parseInt(((Element) node).getAttribute("accuracy")));
		number.setSuffix(((Element) node).getAttribute("suffix"));
		return number;
	}
}
