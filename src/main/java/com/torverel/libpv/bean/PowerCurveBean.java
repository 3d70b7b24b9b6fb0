package com.torverel.libpv.bean;

/**
 * One row of the day power-curve table: the time label, the power in kW and the percent of the
 * rated power.
 */
public class PowerCurveBean {

    private String date;

    private float data;

    private int percent;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
