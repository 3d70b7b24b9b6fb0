/*
 * Describes a device register taken from the XML register list and carries its latest value as
 * text. getRegisters parses /root/registers/register once into a static cache, and
 * registerSearchAddress hands out field-by-field copies so that each menu item holds its own
 * value. setRegisterValue turns raw bytes into that text according to the data type. Equality,
 * hashing and ordering use only the read type and the address.
 */
package com.torverel.sunaccess.bean.config;

import com.torverel.sunaccess.util.xml.XmlQuery;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.bean.developer.DataType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Register implements Serializable, Comparable<Register> {
    /**
     * Filled on the first getRegisters call and then shared by every caller.
     */
    public static List<Register> registers = null;
    private DataType dataType;
    private ReadType readType;
    private String description;
    private int address;
    /**
     * Read from XML only for UTF8 registers; getLength ignores it for the 16-bit and 32-bit types.
     */
    private int length;
    private String value;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public ReadType getReadType() {
        return readType;
    }

    public void setReadType(ReadType readType) {
        this.readType = readType;
    }

    /**
     * Gives 1 for U16/S16 and 2 for U32/S32. Any other type gives the stored length, which stays 0
     * unless it was set from XML or by a copy.
     */
    public int getLength() {
        if (dataType == DataType.U16 || dataType == DataType.S16) {
            return 1;
        } else if (dataType == DataType.U32 || dataType == DataType.S32) {
            return 2;
        } else {
            return length;
        }

    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Treats the all-ones value of an unsigned type as unconfigured: 65535 is 2^16-1 and
     * 4294967295 is 2^32-1. Signed types are never reported as unconfigured here.
     */
    public boolean isUnConfigure() {
        return (dataType == DataType.U16 && "65535".equals(value))
                || (dataType == DataType.U32 && "4294967295".equals(value));
    }

    @Override
    public int compareTo(Register o) {
        if (o != null) {
            if (o.getReadType() == this.readType) {
                return this.address - o.getAddress();
            } else {
                return this.readType == ReadType.READ ? -1 : 1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Register) {
            Register register = (Register) obj;
            return register.getReadType() == this.readType &&
                    register.getAddress() == this.address;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (readType == null ? 0 : readType.hashCode()) + address;
    }

    /**
     * Searches by address alone, and the first match wins. It returns a new Register with every
     * field copied, so setting the value on the result leaves the cached entry unchanged. It
     * returns null when no register has that address.
     */
    public static Register registerSearchAddress(int address) {

        for (Register register : Register.getRegisters()) {
            if (register.getAddress() == address) {
                Register result = new Register();
                result.setAddress(register.getAddress());
                result.setLength(register.getLength());
                result.setValue(register.getValue());
                result.setDataType(register.getDataType());
                result.setReadType(register.getReadType());
                result.setDescription(register.getDescription());
                return result;
            }
        }
        return null;
    }

    public static List<Register> getRegisters() {
        if (registers == null) {
            XmlQuery xmlQuery = new XmlQuery();
            registers = Register.parse(xmlQuery.selectAll("/root/registers/register"));
        }
        return registers;
    }

    public static List<Register> parse(List<Element> list) {
        List<Register> registrations = new ArrayList<>();
        for (Element element : list) {
            registrations.add(parseSingle(element));
        }
        return registrations;
    }

    public static Register parseSingle(Element element) {
        Register register = new Register();
        register.setDescription(element.getAttribute("description"));
        // The address must parse as an int, while type and readType fall back through each enum's
        // getEnum default.
        register.setAddress(Integer.parseInt(element.getAttribute("address")));
        register.setDataType(DataType.getEnum(element.getAttribute("type")));
        register.setReadType(ReadType.getEnum(element.getAttribute("readType")));

        if (register.getDataType() == DataType.UTF8) {
            register.setLength(Integer.parseInt(element.getAttribute("length")));
        }
        return register;
    }

    /**
     * Mutates the given register and returns that same object. U16/U32 bytes go through
     * readUnsigned, S16/S32 through readSigned, and any other type is decoded as UTF-8 text.
     */
    public static Register setRegisterValue(Register register, byte[] values) {
        if (register.getDataType() == DataType.U16 || register.getDataType() == DataType.U32) {
            register.setValue("" + ByteUtils.readUnsigned(values));
        } else if (register.getDataType() == DataType.S16 || register.getDataType() == DataType.S32) {
            register.setValue("" + ByteUtils.readSigned(values));
        } else {
            register.setValue(new String(values, StandardCharsets.UTF_8));
        }
        return register;
    }
}
