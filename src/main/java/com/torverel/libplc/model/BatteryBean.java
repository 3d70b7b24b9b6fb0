/*
 * Holds one device's readings as strings and formats them for display. Each plain getter shows
 * "--" when its value counts as empty, and otherwise formats it with at most one decimal; the
 * AndUnit getters append the matching unit. Power is not taken from the stored field but
 * recomputed from voltage times current each time it is read.
 */
package com.torverel.libplc.model;

import com.elmelin.util.format.DecimalUtils;

import java.io.Serializable;

public class BatteryBean implements Serializable {

    public static final String VOLTAGE_UNIT = "V";
    public static final String ELECTRICITY_UNIT = "A";
    public static final String ENERGY_UNIT = "Wh";
    public static final String POWER_UNIT = "W";
    public static final String TEMPERATURE_UNIT = "°C";

    private String val;
    private String unit;
    private String name;
    /**
     * 功率（W）不由协议提供
     */
    private String power;
    /**
     * 电流（A）
     */
    private String electricity;
    /**
     * 温度（°C）
     */
    private String temperature;
    /**
     * 电能（Wh）
     */
    private String energy;

    /**
     * 优化器序列号
     */
    private String optimizer_sn;

    /**
     * 直流电压（V）
     */
    private String voltage;

    private boolean selected;


    /**
     * 备用
     * 未激活
     * 快速关断
     * 联接错误
     * 正常工作
     * 离线
     */

    private STATUS fault_status=STATUS.OK;

    public STATUS getFault_status() {
        return fault_status;
    }

    public void setFault_status(STATUS status) {
        this.fault_status = status;
    }

    public enum STATUS {
        /**
         * 备用
         * 未激活
         * 快速关断
         * 联接错误
         * 正常工作
         * 离线
         */
        SPARE, NOT_ACTIVE, FAST_OFF, INCORRECT_CONNECTIONS, OK,OFFLINE
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each call overwrites the power field with voltage times electricity, so a value passed to
     * setPower is replaced on the next read. The "#" pattern leaves no decimals: "380.5" and "2"
     * give "761". If the multiply throws, power becomes "--".
     */
    public String getPower() {
        try {
            power = DecimalUtils.multiplyAndFormat(voltage, electricity, "#");
        } catch (Exception e) {
            power = "--";
        }
        return power;
    }

    /**
     * Recomputes through getPower, so the detail panel shows P whichever parameter the grid shows.
     */
    public String getPowerAndUnit() {
        // Calling getPower first refreshes the power field, which the return line then reads.
        if (isEmpty(getPower())) {
            return "--";
        }
        return power + POWER_UNIT;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getElectricity() {
        return getRightText(electricity);
    }

    public void setElectricity(String electricity) {
        this.electricity = electricity;
    }

    /**
     * The raw field is checked here, not the formatted text, so an empty reading returns plain
     * "--" rather than "--A". The same pattern holds for temperature, energy and voltage.
     */
    public String getElectricityAndUnit() {
        if (isEmpty(electricity)) {
            return "--";
        }
        return getElectricity() + ELECTRICITY_UNIT;
    }

    public String getTemperature() {
        return getRightText(temperature);
    }

    public String getTemperatureAndUnit() {
        if (isEmpty(temperature)) {
            return "--";
        }
        return getTemperature() + TEMPERATURE_UNIT;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getEnergy() {
        return getRightText(energy);
    }

    public String getEnergyAndUnit() {
        if (isEmpty(energy)) {
            return "--";
        }
        return getEnergy() + ENERGY_UNIT;
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }

    public String getOptimizer_sn() {
        return optimizer_sn;
    }

    public void setOptimizer_sn(String optimizer_sn) {
        this.optimizer_sn = optimizer_sn;
    }

    public String getVoltage() {
        return getRightText(voltage);
    }

    public String getVoltageAndUnit() {
        if (isEmpty(voltage)) {
            return "--";
        }
        return getVoltage() + VOLTAGE_UNIT;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Formats with the "0.#" pattern, so "12.30" becomes "12.3" and "5" stays "5". What happens to
     * text that will not parse is left to formatOrDefault.
     */
    private String getRightText(String value) {
        if (isEmpty(value)) {
            return "--";
        }
        return DecimalUtils.formatOrDefault(value, "0.#");
    }

    /**
     * Trims before comparing, so " -- " and " null " count as empty along with null, blank text,
     * "nil" and "未知".
     */
    public static boolean isEmpty(String sn) {
        if (sn == null || "".equals(sn.trim()) || "null".equals(sn.trim()) ||
                "nil".equals(sn.trim()) || "未知".equals(sn.trim()) || "--".equals(sn.trim())) {
            return true;
        }
        return false;
    }
}
