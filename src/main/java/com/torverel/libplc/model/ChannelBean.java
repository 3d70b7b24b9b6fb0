package com.torverel.libplc.model;

/**
 * One channel row of the host screen: its title and the slave address typed for it. The address
 * starts as "" so callers can trim it without a null check.
 */
public class ChannelBean {

    private String title;
    private String address = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
