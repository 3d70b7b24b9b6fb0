/*
 * Maps one row of the OneKeySetParm table through LiteOrm annotations: the register item's id, the
 * category it belongs to, its start address, register count, raw value as hex text and a name.
 */
package com.torverel.libbase.bean.config;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 一键设置参数: the raw value of one item of a category, saved to be written back later.
 */
@Table("OneKeySetParm")
public class OneKeySetParm {

    // 所属分类
    @Column("parentId")
    private String parentId;

    /**
     * Columns are named by the annotation strings, so renaming a field keeps its column, while
     * changing a string changes the table.
     */
    @Column("registerId")
    private String registerId;

    @Column("address")
    private int address;

    // 寄存器个数
    @Column("length")
    private int length;

    // 十六进制的原始值
    @Column("value")
    private String value;

    /**
     * Returned as stored, not looked up as a string resource name.
     */
    @Column("name")
    private String name;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
