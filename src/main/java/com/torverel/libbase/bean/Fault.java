package com.torverel.libbase.bean;

import android.content.Context;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.elmelin.util.resources.ResourceStrings;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 故障: one fault code of the agreement database, with the time it happened once read from the
 * device.
 */
@Table("MBFaultModel")
public class Fault implements Serializable, Comparable<Fault> {

    private static final long serialVersionUID = -2761540528714337016L;

    @Column("value")
    private int value;

    @Column("hexId")
    private String hexId;

    @Column("name")
    private String name;

    @Column("solution")
    private String solution;

    // 故障等级：大于0为一般，否则为严重
    @Column("type")
    private int type;

    private Calendar time;

    public int getValue() {
        return value;
    }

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

    /**
     * The text of the string resource that the solution names, or the solution itself. The
     * context is not needed: the lookup uses the application's.
     */
    public String getSolution(Context context) {
        return ResourceStrings.getStringByName(solution);
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public int getType() {
        return type;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    /**
     * Newest first, so record lists begin with the latest fault.
     */
    @Override
    public int compareTo(Fault another) {
        return another.time.compareTo(time);
    }
}
