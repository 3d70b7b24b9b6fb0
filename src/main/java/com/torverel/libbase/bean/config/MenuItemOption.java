/*
 * Holds one selectable option of an enumerated menu setting, built from an XML element. The name
 * is a resource key, value is the integer the option stands for, and type is a RefType. parse
 * builds one option per element through parseSingle and keeps the input order. getDescription
 * looks up the display text from the name each time it is called.
 */
package com.torverel.libbase.bean.config;

import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-枚举子项
 */
public class MenuItemOption implements Serializable {

    private static final long serialVersionUID = -4132628736419132113L;
    private String name;
    private int value;
    private RefType type;

    /**
     * 默认构造函数
     */
    public MenuItemOption() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public RefType getType() {
        return type;
    }

    public void setType(RefType type) {
        this.type = type;
    }

    /**
     * 获取描述
     */
    public String getDescription() {
        // The lookup runs on every call, so a null name from an unparsed option goes straight to
        // ResourceStrings.
        return ResourceStrings.getStringByName(name);
    }

    /**
     * 解析枚举子项
     */
    public static List<MenuItemOption> parse(List<Element> elements) {
        List<MenuItemOption> items = new ArrayList<>();
        for (Element element : elements) {
            items.add(MenuItemOption.parseSingle(element));
        }
        return items;
    }

    /**
     * 解析单个枚举子项
     */
    public static MenuItemOption parseSingle(Element element) {
        MenuItemOption option = new MenuItemOption();
        option.setName(element.getAttribute("name"));
        // A missing or non-numeric value attribute makes Integer.parseInt throw
        // NumberFormatException, which also aborts the whole parse list.
        option.setValue(Integer.parseInt(element.getAttribute("value")));
        // An absent or unrecognised type falls back to VISIBLE through RefType.getEnum.
        option.setType(RefType.getEnum(element.getAttribute("type")));
        return option;
    }

}
