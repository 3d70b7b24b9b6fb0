/*
 * Plain value object that hands a tab's title and its selected and unselected icon resource ids to
 * the tab layout library through CustomTabEntity; the public fields are set in the constructor and
 * can be changed later.
 */
package com.torverel.libbase.base;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * Tab 菜单数据实体bean
 */
public class TabEntity implements CustomTabEntity {
    public String title;
    public int selectedIcon;
    public int unselectedIcon;

    public TabEntity(String title, int selectedIcon, int unselectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unselectedIcon;
    }
}
