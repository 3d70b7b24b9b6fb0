package com.torverel.libbase.bean.developer;

import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.List;

/**
 * 开发者选项分组: a named group of register items, kept as JSON.
 */
public class Option implements Serializable {
    private static final long serialVersionUID = -3145728296114725381L;
    private String title;
    private List<Item> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * The text of the string resource that the title names, or the title itself.
     */
    public String getDescription() {
        return ResourceStrings.getStringByName(title);
    }
}
