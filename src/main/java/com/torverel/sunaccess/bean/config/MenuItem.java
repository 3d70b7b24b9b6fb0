/*
 * Represents one configurable menu entry parsed from an XML item element: its control kind, linked
 * register, privileges, control-specific settings and a list of Ref conditions. parseSingle reads
 * the attributes, then uses the control type to choose which of the four settings holders to fill,
 * leaving the others null. getVisiable and getEnable check the refs against the current value held
 * by each ref's register to decide whether the item is shown and whether it is enabled.
 */
package com.torverel.sunaccess.bean.config;

import com.torverel.sunaccess.util.xml.XmlQuery;
import com.torverel.sunaccess.util.DescriptionLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MenuItem implements Serializable {
    private String name;
    private ControlType controlType;
    /**
     * Holds a copy made by Register.registerSearchAddress, so setting its value does not change
     * the cached register list. It is null when the attribute is absent or no register has that
     * address.
     */
    private Register register;
    private PrivilegeType readPri;
    private PrivilegeType writePri;
    private boolean readOnly;
    private boolean refresh;
    /**
     * Only the holder matching controlType is set; for SECTION and BLANK all four stay null.
     */
    private List<MenuItemOption> listAttri;
    private MenuItemNumber numberAttri;
    private MenuItemSwitch switchAttri;
    private MenuItemString stringAttri;
    private List<Ref> refs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    public Register getRegister() {
        return register;
    }

    public void setRegister(Register register) {
        this.register = register;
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

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public List<MenuItemOption> getListAttri() {
        return listAttri;
    }

    public void setListAttri(List<MenuItemOption> listAttri) {
        this.listAttri = listAttri;
    }

    public MenuItemNumber getNumberAttri() {
        return numberAttri;
    }

    public void setNumberAttri(MenuItemNumber numberAttri) {
        this.numberAttri = numberAttri;
    }

    public MenuItemSwitch getSwitchAttri() {
        return switchAttri;
    }

    public void setSwitchAttri(MenuItemSwitch switchAttri) {
        this.switchAttri = switchAttri;
    }

    public MenuItemString getStringAttri() {
        return stringAttri;
    }

    public void setStringAttri(MenuItemString stringAttri) {
        this.stringAttri = stringAttri;
    }

    public List<Ref> getRefs() {
        return refs;
    }

    public void setRefs(List<Ref> refs) {
        this.refs = refs;
    }

    /**
     * Meant for LIST items only, since listAttri is set just for them. It scans the options in
     * order and returns the description of the first one whose value matches, or an empty string
     * when none matches.
     */
    public String getListNameByValue(long value) {
        for (MenuItemOption option : listAttri) {
            if (option.getValue() == value) {
                return option.getDescription();
            }
        }
        return "";
    }

    public String getDescription() {
        return DescriptionLookup.describe(this.name);
    }

    public static List<MenuItem> parse(List<Element> list) {

        List<MenuItem> menuItems = new ArrayList<>();

        for (Element element : list) {
            menuItems.add(parseSingle(element));
        }

        return menuItems;
    }

    public static MenuItem parseSingle(Element element) {
        MenuItem menuItem = new MenuItem();
        if (element.hasAttribute("name")) {
            menuItem.setName(element.getAttribute("name"));
        }

        if (element.hasAttribute("register")) {
            // The lookup uses the address alone; the register's read type plays no part in the
            // match.
            menuItem.setRegister(Register.registerSearchAddress(Integer.parseInt(element.getAttribute("register"))));
        }

        menuItem.setRefresh("true".equals(element.getAttribute("refresh")));
        menuItem.setControlType(ControlType.getEnum(element.getAttribute("control")));
        menuItem.setReadPri(PrivilegeType.getEnum(element.getAttribute("readPri")));
        menuItem.setWritePri(PrivilegeType.getEnum(element.getAttribute("writePri")));

        // A BLANK item is forced to read-only whatever its readOnly attribute says.
        menuItem.setReadOnly("true".equals(element.getAttribute("readOnly"))
                || menuItem.getControlType() == ControlType.BLANK);

        switch (menuItem.getControlType()) {
            case NUMBER:
                menuItem.setNumberAttri(MenuItemNumber.parseSingle(XmlQuery.findChild(element, "number")));
                break;
            case LIST:
                // LIST options are the option children of the item's list child element.
                menuItem.setListAttri(MenuItemOption.parse(XmlQuery.findChildren(XmlQuery.findChild(element, "list"), "option")));
                break;
            case SWITCH:
                menuItem.setSwitchAttri(MenuItemSwitch.parseSingle(XmlQuery.findChild(element, "switch")));
                break;
            case STRING:
                menuItem.setStringAttri(MenuItemString.parseSingle(XmlQuery.findChild(element, "string")));
                break;
            default:
                break;
        }

        // Refs are read for every control type, from the ref children of a refs child element.
        menuItem.setRefs(Ref.parse(XmlQuery.findChildren(XmlQuery.findChild(element, "refs"), "ref")));
        return menuItem;
    }

    /**
     * Visible refs combine into one result and invisible refs into another. Each result starts
     * from its first ref and then folds in every later ref from left to right, using that later
     * ref's logic type, so the first ref's logic type is ignored and A OR B AND C becomes
     * (A||B)&&C. Each ref test compares the ref value with its register's current value text using
     * equals. With no visible refs the item counts as visible, and with no invisible refs it
     * counts as not hidden. Example: visible refs testing false and then OR true give true; with
     * no invisible refs, the item is shown.
     */
    public static boolean getVisiable(MenuItem item) {
        Boolean vis = null;
        Boolean invis = null;
        for (Ref ref : item.getRefs()) {
            if (ref.getRefType() == RefType.VISIBLE) {
                if (vis == null) {
                    vis = ref.getValue().equals(ref.getRegister().getValue());
                } else {
                    if (ref.getLogicType() == RefLogicType.AND) {
                        vis = vis && ref.getValue().equals(ref.getRegister().getValue());
                    } else {
                        vis = vis || ref.getValue().equals(ref.getRegister().getValue());
                    }
                }
            } else if (ref.getRefType() == RefType.INVISIBLE) {
                if (invis == null) {
                    invis = ref.getValue().equals(ref.getRegister().getValue());
                } else {
                    if (ref.getLogicType() == RefLogicType.AND) {
                        invis = invis && ref.getValue().equals(ref.getRegister().getValue());
                    } else {
                        invis = invis || ref.getValue().equals(ref.getRegister().getValue());
                    }
                }
            }
        }
        if (vis == null) {
            vis = true;
        }
        if (invis == null) {
            invis = false;
        }
        return vis && !invis;
    }

    /**
     * Uses the same left-to-right fold as getVisiable, but over ENABLE refs only; an item with no
     * ENABLE refs is enabled.
     */
    public static boolean getEnable(MenuItem item) {
        Boolean ena = null;
        for (Ref ref : item.getRefs()) {
            if (ref.getRefType() == RefType.ENABLE) {
                if (ena == null) {
                    ena = ref.getValue().equals(ref.getRegister().getValue());
                } else {
                    if (ref.getLogicType() == RefLogicType.AND) {
                        ena = ena && ref.getValue().equals(ref.getRegister().getValue());
                    } else {
                        ena = ena || ref.getValue().equals(ref.getRegister().getValue());
                    }
                }
            }
        }
        if (ena == null) {
            ena = true;
        }
        return ena;
    }

}
