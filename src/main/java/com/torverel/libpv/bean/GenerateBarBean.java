package com.torverel.libpv.bean;

/**
 * One row of the period yield table: the date label and the yield in kWh.
 */
public class GenerateBarBean {

    private String date;

    private float data;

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
}
