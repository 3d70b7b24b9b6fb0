/*
 * Holds one configurable device register: its address and address type, data format, the control
 * used to edit it, its current and default values, and an optional dictionary of value labels.
 * Identity is the address alone, so equals and hashCode let collections treat two items with the
 * same address as one. valueDictToText renders the dictionary as a single string whose shape
 * depends on the control type.
 */
package com.torverel.libbase.bean.developer;

import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Item implements Serializable {
    private static final long serialVersionUID = 5848406200876617744L;
    private String unit;
    private int defaultValue;
    private DataType dataType;
    private int address;
    private AddressType addressType;
    private String dataRange;
    private ControlType controlType;
    /**
     * Maps raw values to strings; for BUTTON items valueDictToText keeps only the keys whose
     * string is "1".
     */
    private HashMap<Integer, String> valueDict;
    private int value;
    private String name;
    /**
     * Starts as "1" until setBaseValue replaces it.
     */
    private String baseValue = "1";

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    public HashMap<Integer, String> getValueDict() {
        return valueDict;
    }

    public void setValueDict(HashMap<Integer, String> valueDict) {
        this.valueDict = valueDict;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(String baseValue) {
        this.baseValue = baseValue;
    }

    /**
     * 获取描述文字
     *
     * @return 描述文字
     */
    public String getDescription() {
        // The stored name serves as the key for looking up the displayed text through
        // ResourceStrings.
        return ResourceStrings.getStringByName(name);
    }



    /**
     * 内含通信数据转换成相应的文字形式
     */
    public String valueDictToText() {
        StringBuilder text = new StringBuilder("");
        if (getValueDict() != null) {
            // Button dictionaries print only the keys flagged "1", joined with no separator and in
            // HashMap iteration order; for example {0:"0", 2:"1", 5:"1"} gives "25".
            if (getControlType() == ControlType.BUTTON) {
                for (int key : getValueDict().keySet()) {
                    if ("1".equals(getValueDict().get(key))) {
                        text.append(key);
                    }
                }
            } else {
                // Other controls print every pair as key:value; so {0:"Off", 1:"On"} becomes
                // "0:Off;1:On;", again in HashMap iteration order, while a null dictionary yields
                // an empty string.
                for (Map.Entry<Integer, String> entry : getValueDict().entrySet()) {
                    int key = entry.getKey();
                    String value = entry.getValue();
                    text.append(key);
                    text.append(":");
                    text.append(value);
                    text.append(";");
                }
            }
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Item) {
            Item item = (Item)obj;
            // Only the address is compared, so two items with different names or values but the
            // same address 40 are equal.
            return this.getAddress() == item.getAddress();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // 与equals保持一致，只按地址计算
        return getAddress();
    }
}
