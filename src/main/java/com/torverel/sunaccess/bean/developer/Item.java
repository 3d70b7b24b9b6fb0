/*
 * Holds one configurable device value: its register address, data and control types, unit, range,
 * display name, an optional code-to-text dictionary and the last value read. Identity rests on the
 * address alone, so hash-based collections treat two items at the same address as one.
 * valueDictToText turns the dictionary into text whose shape depends on the control type.
 */
package com.torverel.sunaccess.bean.developer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Item implements Serializable{
    private int address;
    private AddressType addressType;
    private DataType dataType; //数据类型
    private String unit;//单位
    private String baseValue = "1";
    private int defaultValue;
    private String dataRange;
    private String name;
    /**
     * Maps raw codes to display text; for BUTTON items, an entry whose text is "1" marks a code
     * that valueDictToText reports.
     */
    private HashMap<Integer,String> valueDict;
    private ControlType controlType;
    private int value; //读取的值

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
     * Returns an empty string when there is no dictionary. BUTTON items give the keys whose text
     * is "1", run together with no separator, so {0:"0", 1:"1"} gives "1". Every other control
     * type gives each entry as key:text;, so {0:"Off", 1:"On"} gives "0:Off;1:On;" in the map's
     * iteration order.
     */
    public String valueDictToText(){
        StringBuilder builder = new StringBuilder("");
        if(getValueDict() != null){
            if(getControlType() == ControlType.BUTTON){
                for(int key:getValueDict().keySet()){
                    if("1".equals(getValueDict().get(key))){
                        builder.append(key);
                    }
                }
            }else{
                for (Map.Entry<Integer, String> map:getValueDict().entrySet()) {
                    int key = map.getKey();
                    String value = map.getValue();
                    builder.append(key);
                    builder.append(":");
                    builder.append(value);
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Two items are equal when their addresses match, whatever their names, types or values;
     * hashCode returns the address, so hash-based collections agree with this.
     */
    @Override
    public boolean equals(Object obj){
        boolean result = false;
        if(obj instanceof Item){
            Item other = (Item)obj;
            if(getAddress() == other.getAddress()){
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode(){
        return getAddress();
    }
}
