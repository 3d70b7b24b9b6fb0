/*
 * Maps one row of the "operation" table to a parameter record through LiteOrm's @Table and @Column
 * annotations, with one field per column and a plain getter and setter for each. A record
 * describes a parameter by its station number, start address and length, data type, an int value,
 * minimum and maximum kept as text, a base, an accuracy, a unit, read and write command codes, and
 * select and read-only flags. Only the base and unit setters change their input.
 */
package com.torverel.sunaccess.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

@Table("operation")
public class Operation {

    /**
     * Both column names are public constants that the annotations below also use, so code that
     * refers to a constant names the same column as the mapping.
     */
    public static final String COL_NAME="name";
    public static final String COL_ADD_BEGIN = "addBegin";
    /**
     * 参数名称
     */
    @Column(COL_NAME)
    private String name;
    /**
     * 参数从机地址起始地址
     */
    @Column(COL_ADD_BEGIN)
    private int addBegin;
    /**
     * 参数站号
     */
    @Column("slaveAddress")
    private int slaveAddress;
    /**
     * 参数类型
     */
    @Column("dateType")
    private String dateType;
    /**
     * 参数从机地址长度
     */
    @Column("addLength")
    private int addLength;
    /**
     * 参数值
     */
    @Column("value")
    private int value;
    /**
     * 最小值
     */
    @Column("minValue")
    private String minValue;
    /**
     * 最大值
     */
    @Column("maxValue")
    private String maxValue;
    /**
     * 底数
     */
    @Column("baseValue")
    private float baseValue = 1;
    /**
     * 精度
     */
    @Column("accuracy")
    private int accuracy = -1;
    /**
     * 单位名称
     */
    @Column("unit")
    private String unit="";
    /**
     * encode
     */
    @Column("enCode")
    private String enCode;
    /**
     * 是否被选中
     */
    @Column("isSelect")
    private boolean isSelect;
    /**
     * 是否只读参数
     */
    @Column("isReadOnly")
    private boolean isReadOnly;
    /**
     * 读码
     */
    @Column("readCmd")
    private int readCmd;
    /**
     * writeCmd pairs with readCmd; like every int column here, it stays 0 until set.
     */
    @Column("writeCmd")
    private int writeCmd;

    /**
     * The no-argument constructor keeps the field defaults: base 1, accuracy -1, an empty unit,
     * and Java defaults for the rest.
     */
    public Operation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSlaveAddress() {
        return slaveAddress;
    }

    public void setSlaveAddress(int slaveAddress) {
        this.slaveAddress = slaveAddress;
    }

    public int getAddBegin() {
        return addBegin;
    }

    public void setAddBegin(int addBegin) {
        this.addBegin = addBegin;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public int getAddLength() {
        return addLength;
    }

    public void setAddLength(int addLength) {
        this.addLength = addLength;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The value is an int while the minimum and maximum are strings, so comparing them first needs
     * the text parsed into a number.
     */
    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public float getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(float baseValue) {
        // A base of 0 is stored as 1, so this setter never leaves the base at zero; for example,
        // setBaseValue(0f) stores 1.0f, and negative values pass through unchanged.
        this.baseValue = baseValue==0?1:baseValue;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getUnit() {
        // Never returns null: a null field reads as an empty string, as the setter and the field's
        // initial value also ensure.
        return unit==null?"":unit;
    }

    public void setUnit(String unit) {
        this.unit = unit==null?"":unit;
    }

    public String getEnCode() {
        return enCode;
    }

    public void setEnCode(String enCode) {
        this.enCode = enCode;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public int getReadCmd() {
        return readCmd;
    }

    public void setReadCmd(int readCmd) {
        this.readCmd = readCmd;
    }

    public int getWriteCmd() {
        return writeCmd;
    }

    public void setWriteCmd(int writeCmd) {
        this.writeCmd = writeCmd;
    }
}
