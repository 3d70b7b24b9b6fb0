/*
 * Holds one daily reading as scaled integers, and each getter converts them to display text.
 * Voltage, current and energy are stored in hundredths, and temperature in tenths. Power is
 * derived from voltage and current rather than from its own field.
 */
package com.torverel.libplc.model;

import com.elmelin.util.format.DecimalUtils;

import java.io.Serializable;
import java.text.DecimalFormat;

public class DailyDataBean implements Serializable{
    /**
     * 功率
     */
    private int power;
    /**
     * 输入参数
     */
    private int vol;
    private int current;
    private int temperature;
    private String dev_status = "1";
    /**
     * 电能
     */
    private int energy;

    /**
     * 状态
     */
    private BatteryBean.STATUS STATUS = BatteryBean.STATUS.OK;

    /**
     * The product of voltage and current is in ten-thousandths, and the long cast keeps it from
     * overflowing int. For example, vol 38050 and current 200 give 7610000, times 0.0001 is 761,
     * so the result is "761w". The stored power field is never read here.
     */
    public String getPower() {
        // 功率=电压*电流
        return DecimalUtils.multiplyAndFormat(String.valueOf((long) vol * current), "0.0001", "#") + "w";
    }

    public void setPower(int power) {
        this.power = power;
    }

    public String getVol() {
        // Hundredths to volts with up to two decimals: 38050 becomes "380.5".
        return new DecimalFormat("#.##").format(vol * 0.01);
    }

    public void setVol(int vol) {
        this.vol = vol;
    }

    public String getCurrent() {
        return new DecimalFormat("#.##").format(current * 0.01);
    }


    public void setCurrent(int current) {
        this.current = current;
    }

    public String getTemperature() {
        // Tenths to degrees with one decimal: 253 becomes "25.3".
        return new DecimalFormat("#.#").format(temperature * 0.1);
    }


    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }


    public String getDev_status() {
        return dev_status;
    }


    public void setDev_status(String dev_status) {
        this.dev_status = dev_status;
    }


    public String getEnergy() {
        // Stored in hundredths but shown with only one decimal: 1230 becomes "12.3".
        return new DecimalFormat("#.#").format(energy * 0.01);
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public BatteryBean.STATUS getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(BatteryBean.STATUS STATUS) {
        this.STATUS = STATUS;
    }
}
