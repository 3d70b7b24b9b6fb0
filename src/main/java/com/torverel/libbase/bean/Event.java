package com.torverel.libbase.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.elmelin.util.resources.ResourceStrings;

import java.util.Calendar;

/**
 * 事件: one event code of the agreement database, with the time it happened once read from the
 * device.
 */
@Table("MBEventModel")
public class Event implements Comparable<Event> {

    @Column("value")
    private int value;

    @Column("hexId")
    private String hexId;

    @Column("name")
    private String name;

    private Calendar time;

    public void setValue(int value) {
        this.value = value;
    }

    public void setHexId(String hexId) {
        this.hexId = hexId;
    }

    /**
     * The text of the string resource that the name names, or the name itself.
     */
    public String getName() {
        return ResourceStrings.getStringByName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    /**
     * Newest first, so record lists begin with the latest event.
     */
    @Override
    public int compareTo(Event another) {
        return another.time.compareTo(time);
    }
}
