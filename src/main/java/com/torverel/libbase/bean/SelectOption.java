/*
 * Database entity for MBOperationOptionModel, mapped with LiteOrm annotations, describing one
 * selectable option tied to a start address with a numeric value and a description. The stored
 * name is treated as a resource key, and getName and getDescription both return the string that
 * ResourceStrings resolves for it.
 */
package com.torverel.libbase.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.elmelin.util.resources.ResourceStrings;

@Table("MBOperationOptionModel")
public class SelectOption {
	@Column("name")
	private String name;

	public static final String COL_ADD_BEGIN="addBegin";
    @Column(COL_ADD_BEGIN)
    // 地址开始
    private int addBegin;
	
	/**
	 * COL_VALUE and COL_DESC hold the same strings as the column annotations below them.
	 */
	public static final String COL_VALUE = "value";
	@Column("value")
    // 值
    private int value;
	
	public static final String COL_DESC = "desc";
	@Column("desc")
    // 描述
    private String desc;

	public int getAddBegin() {
		return addBegin;
	}

	public void setAddBegin(int addBegin) {
		this.addBegin = addBegin;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getName() {
		return ResourceStrings.getStringByName(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 适配
	 */
	public String getDescription(){
		// Resolves name rather than the desc field, so this returns the same as getName.
		return ResourceStrings.getStringByName(name);
	}
}
