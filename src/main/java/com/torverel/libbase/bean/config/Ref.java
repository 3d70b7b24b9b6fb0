/*
 * Ties a UI property (visible, enable or invisible) to a register condition, made of a comparison
 * value, a bit index and a logic operator. parseSingle reads these from XML attributes. It
 * resolves the register by ID through Register.registerSearchAddress. That call loads the shared
 * register table from XML on first use and returns a separate copy of the match.
 */
package com.torverel.libbase.bean.config;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-寄存器属性配置
 */
public class Ref implements Serializable {

    private static final long serialVersionUID = -2969182590257215162L;
    private String value;
    private Register register;
    private int bit;
    private RefType refType;
    private RefLogicType logicType;

    /**
     * 默认构造函数
     */
    public Ref() {}

    public Register getRegister() {
        return register;
    }

    public void setRegister(Register register) {
        this.register = register;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getBit() {
        return bit;
    }

    public void setBit(int bit) {
        this.bit = bit;
    }

    public RefType getRefType() {
        return refType;
    }

    public void setRefType(RefType refType) {
        this.refType = refType;
    }

    public RefLogicType getLogicType() {
        return logicType;
    }

    public void setLogicType(RefLogicType logicType) {
        this.logicType = logicType;
    }

    /**
     * 解析寄存器配置
     */
    public static List<Ref> parse(List<Element> elements) {
        List<Ref> items = new ArrayList<>();
        for (Element element : elements) {
            items.add(Ref.parseSingle(element));
        }
        return items;
    }

    /**
     * 解析寄存器设置
     */
    public static Ref parseSingle(Element element) {
        Ref ref = new Ref();
        ref.setValue(element.getAttribute("value"));
        // The bit attribute is optional: if it is absent or empty, bit is 0. Otherwise it must be
        // numeric, or parseInt throws.
        ref.setBit(TextUtils.isEmpty(element.getAttribute("bit")) ? 0 : Integer.parseInt(element.getAttribute("bit")));
        // An absent or unknown logic attribute gives OR.
        ref.setLogicType(RefLogicType.getEnum(element.getAttribute("logic")));
        ref.setRefType(RefType.getEnum(element.getAttribute("type")));
        // The register is a fresh copy, so setting its value does not change the shared table. If
        // the ID is unknown, the register is null.
        ref.setRegister(Register.registerSearchAddress(element.getAttribute("register")));
        return ref;
    }

}
