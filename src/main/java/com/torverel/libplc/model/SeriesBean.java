/*
 * Describes one string of optimizers: its index, a target count, a shutdown type, state flags and
 * the list of optimizers. The amount field is kept apart from the list size. SettingModel's resize
 * methods change both, and its resetStateOk derives the state flag from the optimizers in the
 * list.
 */
package com.torverel.libplc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SeriesBean implements Serializable{
    /**
     * 串序号
     */
    private int string_index;
    /**
     * 数量
     */
    private int amount = 0;
    /**
     * 快速关断类型
     */
    private int shutdown_type;
    private String dev_status = "1";
    /***
     *设备连接情况
     */
    private boolean isStateOk = true;  //正常
    private boolean isFastShutDown = false;  //快速关断
    /**
     * A new series starts marked offline.
     */
    private boolean isDeviceOffLine = true;

    /**
     * Starts as an empty mutable list. The getter hands out this same list, so SettingModel adds
     * and removes optimizers in place.
     */
    private List<OptimizerBean> OptimizerBeans = new ArrayList<>(); //优化器

    public int getString_index() {
        return string_index;
    }

    public void setString_index(int string_index) {
        this.string_index = string_index;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getShutdown_type() {
        return shutdown_type;
    }

    public void setShutdown_type(int shutdown_type) {
        this.shutdown_type = shutdown_type;
    }


    public List<OptimizerBean> getOptimizerBeans() {
        return OptimizerBeans;
    }

    /**
     * Replaces the list reference itself; SettingModel's size and loop calls on it would fail if
     * null were passed.
     */
    public void setOptimizerBeans(List<OptimizerBean> optimizerBeans) {
        OptimizerBeans = optimizerBeans;
    }

    public String getDev_status() {
        return dev_status;
    }


    public void setDev_status(String dev_status) {
        this.dev_status = dev_status;
    }

    /**
     * SettingModel.resetStateOk sets this flag to true only when every optimizer in the list is in
     * an ok state.
     */
    public boolean isStateOk() {
        return isStateOk;
    }

    public void setStateOk(boolean stateOk) {
        isStateOk = stateOk;
    }

    public boolean isFastShutDown() {
        return isFastShutDown;
    }

    public void setFastShutDown(boolean fastShutDown) {
        isFastShutDown = fastShutDown;
    }

    public boolean isDeviceOffLine() {
        return isDeviceOffLine;
    }

    public void setDeviceOffLine(boolean deviceOffLine) {
        isDeviceOffLine = deviceOffLine;
    }
}
