/*
 * Holds a date control's source and destination format strings, read from the date element's
 * attributes; under DOM rules an absent attribute reads as an empty string.
 */
package com.torverel.libbase.bean.config;

import org.w3c.dom.Element;

/**
 * 日历控件
 */
public class MenuItemDate {
	private String srcFormatter;
	private String desFormatter;

	public MenuItemDate() {
		super();
	}

	public String getSrcFormatter() {
		return srcFormatter;
	}

	public void setSrcFormatter(String srcFormatter) {
		this.srcFormatter = srcFormatter;
	}

	public String getDesFormatter() {
		return desFormatter;
	}

	public void setDesFormatter(String desFormatter) {
		this.desFormatter = desFormatter;
	}

	public static MenuItemDate parseSingle(Element node) {
		MenuItemDate date = new MenuItemDate();
		date.setSrcFormatter(((Element) node).getAttribute("srcFormatter"));
		date.setDesFormatter(((Element) node).getAttribute("desFormatter"));
		return date;
	}
}
