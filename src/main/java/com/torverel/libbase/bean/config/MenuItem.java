/*
 * Holds one setting entry parsed from an item element and answers whether it is shown and enabled.
 * parseSingle reads the shared attributes, resolves the register and picks the control type. It
 * then parses only the child element matching that type, so exactly one type-specific holder is
 * filled for NUMBER, LIST, SWITCH, STRING, BUTTON or DATE, and none for the other types. The refs
 * parsed last drive getVisiable and getEnable, which compare each ref's expected value with its
 * register's current value.
 */
package com.torverel.libbase.bean.config;

import com.torverel.libbase.utils.xml.XmlConfigParser;
import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 设置项对象
 */
public class MenuItem implements Serializable {
	protected static final long serialVersionUID = 1670134160732158405L;
	protected String name;
	private ControlType controlType;
	private Register register;
	protected PrivilegeType readPri;
	protected PrivilegeType writePri;
	protected boolean readOnly;
	/**
	 * True only when the refresh attribute is exactly "true".
	 */
	private boolean refresh;
	private List<MenuItemOption> listAttri;
	private MenuItemNumber numberAttri;
	private MenuItemSwitch switchAttri;
	private MenuItemString stringAttri;
	private MenuItemButton buttonAttri;
	private List<Ref> refs;
	private MenuItemDate dateAttri;
	/**
	 * Not set by parseSingle, so it stays 0 unless a caller sets it.
	 */
	private int level;
	/**
	 * Starts true, and parsing never changes it.
	 */
	private boolean isSwitchEnable = true;

	public boolean isSwitchEnable() {
		return isSwitchEnable;
	}

	public void setSwitchEnable(boolean isSwitchEnable) {
		this.isSwitchEnable = isSwitchEnable;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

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

	public MenuItemButton getButtonAttri() {
		return buttonAttri;
	}

	public void setButtonAttri(MenuItemButton buttonAttri) {
		this.buttonAttri = buttonAttri;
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

	public MenuItemDate getDateAttri() {
		return dateAttri;
	}

	public void setDateAttri(MenuItemDate dateAttri) {
		this.dateAttri = dateAttri;
	}

	/**
	 * 提供根据列表控件的值获取对应的名称
	 * 
	 * @method getListNameByValue
	 * @param value
	 * @return
	 */
	public String getListNameByValue(long value) {
		// Call only on LIST items, since listAttri stays null for other types; the scan returns
		// the first option whose value matches, or an empty string if none does.
		for (MenuItemOption option : listAttri) {
			if (option.getValue() == value) {
				return option.getDescription();
			}
		}
		return "";
	}

	public String getDescription() {
		return ResourceStrings.getStringByName(name);
	}

	public boolean isSection() {
		return false;
	}

	public static List<MenuItem> parse(List<Element> nodes) {
		List<MenuItem> list = new ArrayList<MenuItem>();
		for (Element itemNode : nodes) {
			MenuItem item = parseSingle(itemNode);
			list.add(item);
		}
		return list;
	}

	public static MenuItem parseSingle(Element itemNode) {
		MenuItem item = new MenuItem();
		if (itemNode.hasAttribute("name")) {
			// This stores the raw key, which getDescription looks up.
			item.setName(itemNode.getAttribute("name"));
		}
		// Without a register attribute the register stays null.
		if (itemNode.hasAttribute("register")) {
			item.setRegister(Register.registerSearchAddress(itemNode.getAttribute("register")));
		}
		item.setRefresh("true".equals(itemNode.getAttribute("refresh")));
		// A missing or unknown control attribute yields BLANK, which in turn forces readOnly on
		// the next line.
		item.setControlType(ControlType.getEnum(itemNode.getAttribute("control")));
		item.setReadPri(PrivilegeType.getEnum(itemNode.getAttribute("readPri")));
		item.setWritePri(PrivilegeType.getEnum(itemNode.getAttribute("writePri")));
		// BLANK entries are always read-only, whatever the readOnly attribute says; other types
		// need the exact text "true".
		item.setReadOnly("true".equals(itemNode.getAttribute("readOnly")) || item.getControlType() == ControlType.BLANK);
		// 分类型的解析
		switch (item.getControlType()) {
		case NUMBER:
			item.setNumberAttri(MenuItemNumber.parseSingle(XmlConfigParser.findChildElement(itemNode, "number")));
			break;
		case LIST:
			item.setListAttri(MenuItemOption.parse(XmlConfigParser.findChildElements(XmlConfigParser.findChildElement(itemNode, "list"), "option")));
			break;
		case SWITCH:
			item.setSwitchAttri(MenuItemSwitch.parseSingle(XmlConfigParser.findChildElement(itemNode, "switch")));
			break;
		case STRING:
			item.setStringAttri(MenuItemString.parseSingle(XmlConfigParser.findChildElement(itemNode, "string")));
			break;
		case BUTTON:
			item.setButtonAttri(MenuItemButton.parseSingle(XmlConfigParser.findChildElement(itemNode, "button")));
			break;
		case DATE:
			item.setDateAttri(MenuItemDate.parseSingle(XmlConfigParser.findChildElement(itemNode, "date")));
			break;
		default:
			break;
		}
		// Refs are parsed for every control type, after the type-specific data.
		item.setRefs(Ref.parse(XmlConfigParser.findChildElements(XmlConfigParser.findChildElement(itemNode, "refs"), "ref")));
		return item;
	}

	/**
	 * Uses the same left-to-right fold as the category version: VISIBLE refs seed and then combine
	 * by each ref's logic type, INVISIBLE refs likewise, and the item shows when visible holds and
	 * invisible does not. Section entries skip the refs and are always visible.
	 */
	public static boolean getVisiable(MenuItem m) {

		// 默认为 true
		if (m instanceof SectionItem) {
			return true;
		}
		Boolean vb = null;
		Boolean inb = null;
		for (Ref r : m.getRefs()) {
			if (r.getRefType() == RefType.VISIBLE) {
				if (vb == null) {
					// 第二次作为第一次使用
					if (r.getBit() == 0) {
						vb = r.getValue().equals(r.getRegister().getValue());
					} else {
						// Mask test: every bit of the ref's bit must be set in the register value
						// parsed as a long, e.g. bit 3 with value "11" gives 3 & 11 = 3, true.
						vb = ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
					}
				} else {
					if (r.getLogicType() == RefLogicType.AND) {
						if (r.getBit() == 0) {
							vb = vb && (r.getValue().equals(r.getRegister().getValue()));
						} else {
							vb = vb && ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
						}
					} else {
						if (r.getBit() == 0) {
							vb = vb || (r.getValue().equals(r.getRegister().getValue()));
						} else {
							vb = vb || ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
						}
					}
				}
			} else if (r.getRefType() == RefType.INVISIBLE) {
				if (inb == null) {
					// 第二次作为第一次使用
					if (r.getBit() == 0) {
						inb = r.getValue().equals(r.getRegister().getValue());
					} else {
						inb = ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
					}
				} else {
					if (r.getLogicType() == RefLogicType.AND) {
						if (r.getBit() == 0) {
							inb = inb && (r.getValue().equals(r.getRegister().getValue()));
						} else {
							inb = inb && ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
						}
					} else {
						if (r.getBit() == 0) {
							inb = inb || (r.getValue().equals(r.getRegister().getValue()));
						} else {
							inb = inb || ((r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit());
						}
					}
				}
			}
		}
		// 如果visiable的条件为空 默认null 改为true
		vb = (vb == null ? true : vb);
		// 如果invisiable的条件为null 默认false
		inb = (inb == null ? false : inb);
		return vb && !inb;
	}

	/**
	 * Folds only ENABLE refs left to right, seeded by the first and combined by each later ref's
	 * logic type. Unlike visibility there is no bit mask, only string equality of the ref value
	 * with the register value. With no ENABLE refs the item is enabled.
	 */
	public static boolean getEnable(MenuItem m) {
		Boolean eb = null;
		for (Ref r : m.getRefs()) {
			if (r.getRefType() == RefType.ENABLE) {
				if (eb == null) {
					eb = r.getValue().equals(r.getRegister().getValue());
				} else {
					if (r.getLogicType() == RefLogicType.AND) {
						eb = eb && (r.getValue().equals(r.getRegister().getValue()));
					} else {
						eb = eb || (r.getValue().equals(r.getRegister().getValue()));
					}
				}
			}
		}
		eb = (eb == null ? true : eb);
		return eb;
	}
}
