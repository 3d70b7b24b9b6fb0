/*
 * Builds a tree of menu categories from XML elements fetched through XmlQuery. parseSingle
 * recurses through parse for nested category children. Only a category with no sub-categories gets
 * menu items, and it pushes its read-only flag and privilege floor down onto them. The root list
 * is cached in the static field after the first getRootMenuCategories call, while
 * getMenuCategoryByName parses a fresh copy on each call.
 */
package com.torverel.sunaccess.bean.config;

import com.torverel.sunaccess.util.xml.XmlQuery;
import com.torverel.sunaccess.util.DescriptionLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MenuCategory implements Serializable {

    /**
     * Filled by getRootMenuCategories on its first call; the local variable of the same name in
     * parse shadows it and does not touch it.
     */
    public static List<MenuCategory> menuCategories = null;
    private String name;
    private String icon;
    private PrivilegeType readPri;
    private PrivilegeType writePri;
    private boolean readOnly;
    private List<MenuCategory> categories;
    /**
     * Stays null for a category that has sub-categories, because parseSingle fills items only when
     * categories is empty.
     */
    private List<MenuItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


    public PrivilegeType getReadPri() {
        return readPri;
    }

    public void setReadPri(PrivilegeType readPri) {
        this.readPri = readPri;
    }

    public PrivilegeType getWritePri() {
        return writePri;
    }

    public void setWritePri(PrivilegeType writePri) {
        this.writePri = writePri;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public List<MenuCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<MenuCategory> categories) {
        this.categories = categories;
    }

    public List<MenuItem> getItems() {
        return items;
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
    }

    public String getDescription() {
        return DescriptionLookup.describe(name);
    }

    /**
     * The result keeps the input order. An empty input gives an empty list, which is what stops
     * the recursion in parseSingle.
     */
    public static List<MenuCategory> parse(List<Element> list) {
        List<MenuCategory> menuCategories = new ArrayList<>();
        for (Element element : list) {
            menuCategories.add(parseSingle(element));
        }
        return menuCategories;
    }

    public static MenuCategory parseSingle(Element element) {
        MenuCategory menuCategory = new MenuCategory();
        menuCategory.setName(element.getAttribute("name"));
        menuCategory.setReadPri(PrivilegeType.getEnum(element.getAttribute("readPri")));
        menuCategory.setWritePri(PrivilegeType.getEnum(element.getAttribute("writePri")));
        menuCategory.setCategories(parse(XmlQuery.findChildren(element, "category")));
        // Only the exact lowercase text "true" sets the flag; any other value reads as false.
        menuCategory.setReadOnly("true".equals(element.getAttribute("readOnly")));
        if (element.hasAttribute("icon")) {
            menuCategory.setIcon(element.getAttribute("icon"));
        }
        if (menuCategory.getCategories().size() == 0) {
            menuCategory.setItems(MenuItem.parse(XmlQuery.findChildren(element, "item")));
            // items inherit the category's read-only flag and any stricter privileges
            for (MenuItem item : menuCategory.getItems()) {
                // Only a true flag is pushed down, so a writable category leaves each item's own
                // read-only setting alone.
                if (menuCategory.isReadOnly()) {
                    item.setReadOnly(menuCategory.isReadOnly());
                }
                // The comparison depends on PrivilegeType's declaration order. For example, a
                // SENIOR category (ordinal 2) over a CLIENT item (ordinal 1) raises the item to
                // SENIOR, while a DEVELOPER item keeps its level.
                if (menuCategory.getReadPri().ordinal() > item.getReadPri().ordinal()) {
                    item.setReadPri(menuCategory.getReadPri());
                }
                if (menuCategory.getWritePri().ordinal() > item.getWritePri().ordinal()) {
                    item.setWritePri(menuCategory.getWritePri());
                }
            }
        }
        return menuCategory;
    }

    public static MenuCategory getMenuCategoryByName(String name) {
        XmlQuery xmlQuery = new XmlQuery();
        // Parses a new MenuCategory, with its whole subtree, on every call, starting from the
        // element that selectOne returns for that name.
        return MenuCategory.parseSingle(xmlQuery.selectOne("//category[@name='" + name + "']"));
    }


    /**
     * Parses /root/category only on the first call. Later calls return the same list object, so
     * any change a caller makes to it is seen by every later caller.
     */
    public static List<MenuCategory> getRootMenuCategories() {
        if (menuCategories == null) {
            XmlQuery xmlQuery = new XmlQuery();
            menuCategories = MenuCategory.parse(xmlQuery.selectAll("/root/category"));
        }
        return menuCategories;
    }
}
