/*
 * Models a device register: its address, its area (ReadType), its data type, its length in
 * register words, and its current value as text and as hex. The static registers list is loaded
 * lazily by getRegisters from the XML nodes /root/registers/register. registerSearchAddress hands
 * out copies of those entries. setRegisterValue decodes raw bytes according to the data type.
 * clearAllRegisters empties the list, so the next getRegisters call parses the XML again. equals,
 * hashCode and compareTo look only at readType and address.
 */
package com.torverel.libbase.bean.config;

import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.utils.xml.XmlConfigParser;
import com.torverel.libbase.utils.ByteUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-寄存器配置
 */
public class Register implements Serializable, Comparable<Register> {

    private static final long serialVersionUID = -1497603094885683791L;
    /**
     * A shared, mutable table that getRegisters fills and clearAllRegisters empties. It is not
     * synchronized.
     */
    public static List<Register> registers;
    private int address;
    private String description;
    private ReadType readType;
    private DataType dataType;
    private String value;
    private String registerId;
    /**
     * 寄存器长度，仅用于UTF8和INT类型
     */
    private int length;
    /**
     * Stays null until setHexRegisterValue runs. registerSearchAddress does not copy it.
     */
    private String mHexValue;

    /**
     * 默认构造函数
     */
    public Register() {
        this(DataType.U16);
    }

    /**
     * 基于数据类型的构造函数
     */
    public Register(DataType dataType) {
        // Only value is set here; dataType stays null until setDataType, which parseSingle and
        // registerSearchAddress both call. The U16 and U32 defaults are the strings isUnConfigure
        // treats as unconfigured.
        switch (dataType) {
            case U16:
                value = "65535";
                break;
            case U32:
                value = "4294967295";
                break;
            case S16:
                value = "32767";
                break;
            case S32:
                value = "2147483647";
                break;
            default:
                value = "65535";
                break;
        }
    }

    /**
     * 获取寄存器ID
     */
    public String getRegisterId() {
        return registerId;
    }

    /**
     * 设置寄存器ID
     */
    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    /**
     * 获取描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 获取数据类型
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * 设置数据类型
     */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * 获取读取类型
     */
    public ReadType getReadType() {
        return readType;
    }

    /**
     * 设置读取类型
     */
    public void setReadType(ReadType readType) {
        this.readType = readType;
    }

    /**
     * 获取长度
     */
    public int getLength() {
        // Counts 16-bit words: 16-bit types give 1 and 32-bit types give 2. Every other type,
        // including a null dataType, returns the stored length, which parseSingle fills only for
        // UTF8 and INT.
        if (dataType == DataType.U16 || dataType == DataType.S16) {
            return 1;
        } else if (dataType == DataType.U32 || dataType == DataType.S32) {
            return 2;
        } else {
            return length;
        }
    }

    /**
     * 设置长度
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * 获取地址
     */
    public int getAddress() {
        return address;
    }

    /**
     * 设置地址
     */
    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * 获取当前值
     */
    public String getValue() {
        return value;
    }

    /**
     * 设置当前值
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 是否为无效值
     */
    public boolean isUnConfigure() {
        // S16, S32 and a null dataType never count as unconfigured, even at their constructor
        // defaults.
        boolean isUnConfigure = false;
        if (dataType == DataType.U16) {
            isUnConfigure = "65535".equals(value);
        } else if (dataType == DataType.U32) {
            isUnConfigure = "4294967295".equals(value);
        } else if (dataType == DataType.INT || dataType == DataType.UTF8) {
            // INT and UTF8 match either the U16 or the U32 default, plus one further sentinel
            // string.
            isUnConfigure = "65535".equals(value) || "4294967295".equals(value) || "281474976710655".equals(value);
        }
        return isUnConfigure;
    }

    /**
     * 获取16进制寄存器值
     */
    public String getHexRegisterValue() {
        return mHexValue;
    }

    /**
     * 比较相等
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Register) {
            Register temp = (Register) obj;
            // Description, value and registerId are ignored, so the same address in the 3X and 4X
            // areas gives two unequal registers.
            if (temp.getReadType() == readType &&
                temp.getAddress() == address) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal registers hash alike.
        return 31 * (readType == null ? 0 : readType.hashCode()) + address;
    }

    /**
     * 比较大小
     */
    @Override
    public int compareTo(Register another) {
        // Any register sorts before null.
        if (another == null) {
            return -1;
        }
        if (another.getReadType() == readType) {
            // Within one area, registers sort by ascending address; for example, 100 against 40
            // gives 60, so 100 sorts after 40.
            return address - another.getAddress();
        } else {
            // Across areas, READ comes first. Any other readType, including null, sorts after.
            return readType == ReadType.READ ? -1 : 1;
        }
    }

    /**
     * 根据寄存器ID查找寄存器并返回其副本
     */
    public static Register registerSearchAddress(String registerId) {
        // Triggers the lazy load of the table and stops at the first ID that matches. An entry
        // with a null registerId throws NullPointerException here.
        for (Register mRegister : Register.getRegisters()) {
            if (mRegister.getRegisterId().equals(registerId)) {
                // A copy lets callers write values without changing the shared table. The default
                // value from the constructor is overwritten by setValue below.
                Register cloneMRegister = new Register(mRegister.getDataType());
                cloneMRegister.setRegisterId(mRegister.getRegisterId());
                cloneMRegister.setAddress(mRegister.getAddress());
                // Stores the derived length, so a U16 copy holds 1 even though its source held 0.
                cloneMRegister.setLength(mRegister.getLength());
                cloneMRegister.setValue(mRegister.getValue());
                cloneMRegister.setDataType(mRegister.getDataType());
                cloneMRegister.setReadType(mRegister.getReadType());
                cloneMRegister.setDescription(mRegister.getDescription());
                return cloneMRegister;
            }
        }
        // Returned when no entry has this ID, or when the table is empty.
        return null;
    }

    /**
     * 获取寄存器列表
     */
    public static List<Register> getRegisters() {
        // Reloads when the table is null or empty, so the call after clearAllRegisters parses the
        // XML again. If the XML yields no registers, every call parses it again.
        if (registers == null || registers.size() == 0) {
            List<Element> elements = new XmlConfigParser().selectElements("/root/registers/register");
            registers = Register.parse(elements);
        }
        return registers;
    }

    /**
     * 解析寄存器配置
     */
    public static List<Register> parse(List<Element> elements) {
        List<Register> items = new ArrayList<>();
        for (Element element : elements) {
            items.add(Register.parseSingle(element));
        }
        return items;
    }

    /**
     * 解析寄存器
     */
    public static Register parseSingle(Element element) {
        // The type attribute is parsed twice: here to pick the default value, and again below to
        // set the field.
        Register register = new Register(DataType.getEnum(element.getAttribute("type")));
        register.setRegisterId(element.getAttribute("registerId"));
        register.setDescription(element.getAttribute("description"));
        register.setAddress(Integer.parseInt(element.getAttribute("address")));
        register.setDataType(DataType.getEnum(element.getAttribute("type")));
        register.setReadType(ReadType.getEnum(element.getAttribute("readType")));
        if (register.getDataType() == DataType.UTF8 || register.getDataType() == DataType.INT) {
            // The length attribute is required only for UTF8 and INT; a missing one throws
            // NumberFormatException.
            register.setLength(Integer.parseInt(element.getAttribute("length")));
        }
        return register;
    }

    /**
     * 设置寄存器值
     */
    public static Register setRegisterValue(Register register, byte[] bytes) {
        // U16 and U32 are read as unsigned through bytesToLong, and S16 and S32 through the signed
        // conversion. INT becomes hex text, and every other type, including UTF8, is decoded as
        // UTF-8. The same register is changed in place and returned.
        if (register.getDataType() == DataType.U16 || register.getDataType() == DataType.U32) {
            register.setValue("" + ByteUtils.bytesToLong(bytes));
        } else if (register.getDataType() == DataType.S16 || register.getDataType() == DataType.S32) {
            register.setValue("" + ByteUtils.bytesToIntWithSign(bytes));
        } else if (register.getDataType() == DataType.INT) {
            register.setValue(ByteUtils.bytesToHexString(bytes));
        } else {
            register.setValue(new String(bytes, StandardCharsets.UTF_8));
        }
        // The hex form is kept for every data type, whatever the decoded value.
        register.setHexRegisterValue(bytes);
        return register;
    }

    /**
     * 设置HEX格式的寄存器值
     */
    public void setHexRegisterValue(byte[] bytes) {
        mHexValue = ByteUtils.bytesToHexString(bytes);
    }

    /**
     * 清空本地寄存器缓存
     */
    public static void clearAllRegisters() {
        if (registers != null) {
            // Clears the list in place, so anyone holding a reference to it also sees it empty.
            registers.clear();
        }
    }
}
