/*
 * Maps control-type names from configuration text to enum constants, both through Gson's
 * serialized names and through getEnum, where any unrecognized name becomes BLANK.
 */
package com.torverel.libbase.bean.config;

import com.google.gson.annotations.SerializedName;

/**
 * 标签控件类型
 */
public enum ControlType {
	@SerializedName("list") LIST("list"), @SerializedName("number") NUMBER("number"), @SerializedName("switch") SWITCH("switch"), @SerializedName("string") STRING(
			"string"), @SerializedName("section") SECTION("section"), @SerializedName("button") BUTTON("button"), @SerializedName("blank") BLANK(
					"blank"), @SerializedName("date") DATE("date"), @SerializedName("zone") ZONE("zone");
	private String type;

	private ControlType(String type) {
		this.type = type;
	}

	/**
	 * Matching ignores case, so "Number" gives NUMBER; an empty string, as DOM returns for a
	 * missing attribute, falls to BLANK, while null throws NullPointerException.
	 */
	public static ControlType getEnum(String type) {
		switch (type.toUpperCase()) {
		case "LIST":
			return LIST;
		case "NUMBER":
			return NUMBER;
		case "SWITCH":
			return SWITCH;
		case "STRING":
			return STRING;
		case "SECTION":
			return SECTION;
		case "BUTTON":
			return BUTTON;
		case "DATE":
			return DATE;
		case "ZONE":
			return ZONE;
		default:
			return BLANK;
		}
	}

}
