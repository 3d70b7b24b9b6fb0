/*
 * Holds one register setting that the litesuits ORM stores as a row of the MBUnitOperationModel
 * table, with one column per annotated field. It keeps where the value lives (slave address, start
 * address and length), its data type, current value, bounds kept as strings, scaling, accuracy,
 * unit text, selection and read-only flags, and the read and write command codes. Every setter
 * stores its argument as given except two: setBaseValue turns a value near zero into 1, and
 * setUnit turns null into an empty string.
 */
package com.torverel.libbase.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.math.BigDecimal;

@Table("MBUnitOperationModel")
public class UnitOperation {
    public static final String COL_NAME = "name";
    public static final String COL_ADD_BEGIN = "addBegin";

    @Column("name")
    private String name;
    @Column("slaveAddress")
    private int slaveAddress;
    @Column("addBegin")
    private int addBegin;
    @Column("addLength")
    private int addLength;
    @Column("dateType")
    private String dateType;
    @Column("value")
    private int value;
    @Column("minValue")
    private String minValue;
    @Column("maxValue")
    private String maxValue;
    /**
     * Starts at 1, and setBaseValue never stores anything within 1e-6 of zero.
     */
    @Column("baseValue")
    private float baseValue = 1;
    @Column("accuracy")
    private int accuracy = -1;
    @Column("unit")
    private String unit = "";
    @Column("enCode")
    private String enCode;
    @Column("isSelect")
    private boolean isSelect;
    @Column("isReadOnly")
    private boolean isReadOnly;
    // 读的指令
    @Column("readCmd")
    private int readCmd;
    // 写的指令
    @Column("writeCmd")
    private int writeCmd;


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
        // The check goes through the float's decimal string. For example, 0f or 0.0000001f has an
        // absolute value under 1e-6 and is stored as 1, while 0.5f or -2f is kept as given.
        if (Math.abs(new BigDecimal(Float.toString(baseValue)).subtract(BigDecimal.valueOf(0)).floatValue()) < 1e-6) {
            this.baseValue = 1f;
        } else {
            this.baseValue = baseValue;
        }
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getUnit() {
        // Null is mapped to empty here as well, so the result is never null even if the field was
        // filled without setUnit.
        return unit == null ? "" : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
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
