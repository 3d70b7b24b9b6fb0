/*
 * Builds a tree of menu categories from DOM elements and decides at run time whether a category is
 * shown. parseSingle reads a category's attributes and recurses into child categories. Only for a
 * leaf category does it parse either its sections or, failing that, its items, pushing the
 * category's read-only flag and higher privileges down onto them. Visibility is computed from the
 * parsed refs against their registers' current values. Root categories are parsed once and cached
 * in a static list, and single categories can be looked up by name through an XPath query.
 */
package com.torverel.libbase.bean.config;

import com.torverel.libbase.utils.xml.XmlConfigParser;
import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MenuCategory implements Serializable {
	private static final long serialVersionUID = -6956858103683795663L;
	private String name;
	private List<MenuCategory> categories;
	private List<MenuItem> items;
	private PrivilegeType readPri;
	private PrivilegeType writePri;
	/**
	 * When true, parseSingle copies it down to the category's sections and items.
	 */
	private boolean readOnly;
	/**
	 * Conditions folded by getVisiable to decide whether the category is shown.
	 */
	private List<Ref> refs;
	private List<SectionItem> sectionItems;
	private String icon;
	/**
	 * Lazily filled cache of the root categories, returned as the same object to every caller of
	 * getRootMenuCategories.
	 */
	protected static List<MenuCategory> menuCategories;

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

	public List<Ref> getRefs() {
		return refs;
	}

	public void setRefs(List<Ref> refs) {
		this.refs = refs;
	}

	/**
	 * 获取每个section的持有者
	 * 
	 * @method getSectionItems
	 */
	public List<SectionItem> getSectionItems() {
		return sectionItems;
	}

	/**
	 * 设置每个section的持有者
	 * 
	 * @method setSectionItems
	 * @param sectionItems
	 */
	public void setSectionItems(List<SectionItem> sectionItems) {
		this.sectionItems = sectionItems;
	}

	public String getDescription() {

		return ResourceStrings.getStringByName(name);
	}

	/**
	 * Parses each element in order through parseSingle, which recurses into subcategories; an
	 * empty element list gives an empty result list.
	 */
	public static List<MenuCategory> parse(List<Element> nodes) {
		List<MenuCategory> menuCategories = new ArrayList<MenuCategory>();
		for (Element cNode : nodes) {
			menuCategories.add(parseSingle(cNode));
		}
		return menuCategories;
	}

	public static MenuCategory parseSingle(Element element) {
		MenuCategory menuCategory = new MenuCategory();
		menuCategory.setName(((Element) element).getAttribute("name"));
		menuCategory.setReadPri(PrivilegeType.getEnum(((Element) element).getAttribute("readPri")));
		menuCategory.setWritePri(PrivilegeType.getEnum(((Element) element).getAttribute("writePri")));
		menuCategory.setCategories(MenuCategory.parse(XmlConfigParser.findChildElements((Element) element, "category")));
		// Only the exact text "true" sets the flag; a missing attribute reads as an empty string
		// and gives false.
		menuCategory.setReadOnly("true".equals(element.getAttribute("readOnly")));
		// Checked first so icon stays null, rather than becoming an empty string, when the
		// attribute is absent.
		if (((Element) element).hasAttribute("icon")) {
			menuCategory.setIcon(((Element) element).getAttribute("icon"));
		}
		// 没有子分类时即有item/section
		if (menuCategory.getCategories().size() == 0) {
			// 如果没有section,则解析item，并设置继承父节点的属性(若存在)
			menuCategory.setSectionItems(SectionItem.parseSection(XmlConfigParser.findChildElements((Element) element, "section")));
			// Sections take precedence: items are parsed only when there are no sections. A
			// category with subcategories therefore keeps null items and sectionItems, and one
			// with sections keeps null items.
			if (menuCategory.getSectionItems().size() == 0) {
				menuCategory.setItems(MenuItem.parse(XmlConfigParser.findChildElements((Element) element, "item")));
				for (MenuItem mi : menuCategory.getItems()) {
					// The flag is only ever pushed down as true, so an item's own readOnly=true is
					// never cleared by its parent.
					if (menuCategory.isReadOnly()) {
						mi.setReadOnly(menuCategory.isReadOnly());
					}
					// Privileges only go up by ordinal: with a category ordinal of 2 and an item
					// ordinal of 1 the item takes the category's value, while an item at 3 keeps
					// its own.
					if (menuCategory.getReadPri().ordinal() > mi.getReadPri().ordinal()) {
						mi.setReadPri(menuCategory.getReadPri());
					}
					if (menuCategory.getWritePri().ordinal() > mi.getWritePri().ordinal()) {
						mi.setWritePri(menuCategory.getWritePri());
					}
				}
			} else {
				// section下存在item，则继承父节点的属性
				for (SectionItem si : menuCategory.getSectionItems()) {
					// 存在item
					List<MenuItem> milist = si.getItems();
					// Read-only is forced on the section and on every item inside it, whatever the
					// section's own setting.
					if (menuCategory.isReadOnly()) {
						si.setReadOnly(menuCategory.isReadOnly());
						for (MenuItem mi : milist) {
							mi.setReadOnly(menuCategory.isReadOnly());
						}
					}
					// Once a section is raised, its items with a lower ordinal are raised to the
					// parent's privilege as well. If the section is not raised, its
					// items are left untouched.
					if (menuCategory.getReadPri().ordinal() > si.getReadPri().ordinal()) {
						si.setReadPri(menuCategory.getReadPri());
						for (MenuItem mi : milist) {
							if (menuCategory.getReadPri().ordinal() > mi.getReadPri().ordinal()) {
								mi.setReadPri(menuCategory.getReadPri());
							}
						}
					}
					if (menuCategory.getWritePri().ordinal() > si.getWritePri().ordinal()) {
						si.setWritePri(menuCategory.getWritePri());
						for (MenuItem mi : milist) {
							if (menuCategory.getWritePri().ordinal() > mi.getWritePri().ordinal()) {
								mi.setWritePri(menuCategory.getWritePri());
							}
						}
					}
				}
			}
		}
		// Refs are read for every category, leaf or not, from the ref children of its refs
		// element.
		Element refsNode = XmlConfigParser.findChildElement((Element) element, "refs");
		menuCategory.setRefs(Ref.parse(XmlConfigParser.findChildElements((Element) refsNode, "ref")));
		return menuCategory;
	}

	/**
	 * Folds VISIBLE refs into one flag and INVISIBLE refs into another, left to right with no
	 * precedence. The first ref of each kind seeds its flag, and each later one combines with it
	 * by that ref's own logic type. The category is shown when the visible flag holds and the
	 * invisible one does not, so a category with no refs is shown.
	 */
	public static boolean getVisiable(MenuCategory m) {
		// 默认返回true
		Boolean vb = null;
		Boolean inb = null;
		for (Ref r : m.getRefs()) {
			if (r.getRefType() == RefType.VISIBLE) {
				if (vb == null) {
					// 第二次作为第一次使用
					if (r.getBit() == 0) {
						// A zero bit means a plain string comparison of the ref's value with the
						// register's current value.
						vb = r.getValue().equals(r.getRegister().getValue());
					} else {
						// A nonzero bit is a mask whose bits must all be set: bit 6 against
						// register value "7" gives 6 & 7 = 6, true, but against "4" gives 4,
						// false. A register value that is not a decimal long throws
						// NumberFormatException.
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
				// 是return false,所以默认为 false
				if (inb == null) {
					// 第二次作为第一次使用
					if (r.getBit() == 0) {
						inb = r.getValue().equals(r.getRegister().getValue());
					} else {
						inb = (r.getBit() & Long.parseLong(r.getRegister().getValue())) == r.getBit();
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
		// 如果invisiable的条件为null 默认false
		vb = (vb == null ? true : vb);
		inb = (inb == null ? false : inb);
		return vb && !inb;
	}

	public static MenuCategory getMenuCategoryByName(String name) {
		XmlConfigParser xmlConfigParser = new XmlConfigParser();
		// The name is wrapped as an XPath literal so quotes inside it cannot end the predicate;
		// the match is parsed fresh on each call and is not taken from the root cache.
		Element category = xmlConfigParser.selectElement("//category[@name=" + toXPathLiteral(name) + "]");
		return parseSingle(category);
	}

	// 将名称转为XPath字符串字面量，避免引号破坏查询
	private static String toXPathLiteral(String value) {
		// Uses single quotes when the value has none, otherwise double quotes when it has none;
		// for example O'Brien becomes "O'Brien".
		if (value == null || value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// With both quote kinds present, each single quote becomes its own double-quoted piece:
		// a'b"c turns into concat('a',"'",'b"c').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	public static List<MenuCategory> getRootMenuCategories() {
		// Parsed on the first call only; later calls return the same list object, so any change
		// made to it is seen by every later caller.
		if (menuCategories == null) {
			XmlConfigParser xmlConfigParser = new XmlConfigParser();
			List<Element> list = xmlConfigParser.selectElements("/root/category");
			menuCategories = parse(list);
		}
		return menuCategories;
	}
}
