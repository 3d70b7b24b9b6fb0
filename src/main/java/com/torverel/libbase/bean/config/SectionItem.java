/*
 * Represents a menu group: a MenuItem marked as a section, with an icon and child MenuItems.
 * parseSection builds one group per element through parseSingle. parseSingle reads the name, the
 * read and write privileges and an optional icon. It then parses the child "item" elements through
 * MenuItem.parse. The display text comes from the name through ResourceStrings, and isExtend
 * starts true.
 */
package com.torverel.libbase.bean.config;

import com.torverel.libbase.utils.xml.XmlConfigParser;
import com.elmelin.util.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设备系统内部配置-菜单分组
 */
public class SectionItem extends MenuItem {

    private String icon;
    private List<MenuItem> items;
    /**
     * 导航展开项目，默认皆为展开
     */
    private boolean isExtend = true;

    /**
     * 默认构造函数
     */
    public SectionItem() {}

    /**
     * 获取图标
     */
    public String getIcon() {
        return icon;
    }

    /**
     * 设置图标
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * 获取子项
     */
    public List<MenuItem> getItems() {
        return items;
    }

    /**
     * 设置子项
     */
    public void setItems(List<MenuItem> items) {
        this.items = items;
    }

    /**
     * 获取拓展状态
     */
    public boolean isExtend() {
        return isExtend;
    }

    /**
     * 设置拓展状态
     */
    public void setExtend(boolean extend) {
        isExtend = extend;
    }

    /**
     * 获取描述
     */
    @Override
    public String getDescription() {
        // Looks up the inherited name on every call. That name may be null when the element had no
        // name attribute.
        return ResourceStrings.getStringByName(name);
    }

    /**
     * 是否为分组
     */
    @Override
    public boolean isSection() {
        return true;
    }

    /**
     * 解析分组配置列表
     */
    public static List<SectionItem> parseSection(List<Element> elements) {
        List<SectionItem> items = new ArrayList<>();
        for (Element element : elements) {
            items.add(SectionItem.parseSingle(element));
        }
        return items;
    }

    /**
     * 解析分组配置
     */
    public static SectionItem parseSingle(Element element) {
        SectionItem item = new SectionItem();
        // Without a name attribute, name stays null. Otherwise it holds the raw resource key.
        if (element.hasAttribute("name")) {
            item.setName(element.getAttribute("name"));
        }
        // A missing readPri or writePri reads as empty text and falls back to VISITOR.
        item.setReadPri(PrivilegeType.getEnum(element.getAttribute("readPri")));
        item.setWritePri(PrivilegeType.getEnum(element.getAttribute("writePri")));
        // The hasAttribute check leaves icon null when it is absent, rather than an empty string.
        if (element.hasAttribute("icon")) {
            item.setIcon(element.getAttribute("icon"));
        }
        // The children are parsed as ordinary MenuItems from the child elements named "item", in
        // document order.
        item.setItems(MenuItem.parse(XmlConfigParser.findChildElements(element, "item")));
        return item;
    }

}
