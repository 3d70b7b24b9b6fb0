/*
 * Database entity for the MBOperationModel table, mapped field by field to columns through LiteOrm
 * annotations. Each row describes one addressed value with its limits, scale, accuracy, unit and
 * read and write command numbers. The accessors are plain except two: setBaseValue turns a zero
 * scale into 1.0, and unit is never handed out as null.
 */
package com.torverel.libbase.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.math.BigDecimal;

@Table("MBOperationModel")
public class Operation {
	/**
	 * Column name constants such as this one let queries refer to a column without repeating the
	 * literal.
	 */
	public static final String COL_NAME = "name";
	@Column(COL_NAME)
    // 名称
	private String name;

	@Column("slaveAddress")
	private int slaveAddress;

	public static final String COL_ADD_BEGIN="addBegin";
    @Column(COL_ADD_BEGIN)
    private int addBegin;

    @Column("dateType")
    private String dateType;

    @Column("addLength")
    private int addLength;

    @Column("value")
    private int value;

    /**
     * Limits are kept as strings, not numbers.
     */
    @Column("minValue")
    private String minValue;
    
    @Column("maxValue")
    private String maxValue;

	/**
	 * Defaults to 1.0, and setBaseValue never stores a value within 0.000001 of zero.
	 */
	@Column("baseValue")
	private float baseValue=1.0F;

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

	@Column("readCmd")
	private int readCmd;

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
		// The value passes through its decimal string and BigDecimal unchanged, and only its
		// magnitude is tested. Values such as 0.0 or 0.0000005 become 1.0, while 0.1 and -2.5 are
		// stored as given.
		BigDecimal bigDecimal = new BigDecimal(Float.toString(baseValue));
		float f = (bigDecimal.subtract(BigDecimal.valueOf(0))).floatValue();
		if (Math.abs(f)<0.000001){
			baseValue=1.0F;
		}
		this.baseValue = baseValue;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public String getUnit() {
		// Together with setUnit, this guarantees that callers always receive a string and never
		// null.
		return unit==null ? "" :unit;
	}

	public void setUnit(String unit) {
		this.unit = unit==null ? "" :unit;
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
