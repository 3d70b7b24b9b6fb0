/*
 * Holds one optimizer's serial number, status codes and three state flags. SettingModel reads the
 * serial for completeness checks and the state flag when it recomputes a series' state.
 */
package com.torverel.libplc.model;

import java.io.Serializable;

public class OptimizerBean implements Serializable{

    /**
     * Starts as "" rather than null, because SettingModel calls getSn().trim() on every optimizer.
     */
    private String sn = "";
    private int status;
    private int shutdown_type;
    private boolean isStateOk = true;
    private boolean isFastShutDown = false;
    /**
     * A new optimizer starts marked offline.
     */
    private boolean isDeviceOffLine = true;

    public String getSn() {
        return sn;
    }

    /**
     * A new serial number also clears any earlier failure mark by setting the state flag back to
     * true.
     */
    public void setSn(String sn) {
        this.sn = sn;
        isStateOk = true;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getShutdown_type() {
        return shutdown_type;
    }

    public void setShutdown_type(int shutdown_type) {
        this.shutdown_type = shutdown_type;
    }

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
