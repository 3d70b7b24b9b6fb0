/*
 * Wraps a scanned BluetoothDevice with a signal value and derives a display name from the part of
 * the device name after the first '-'. Equality and hashing use the device address, so two
 * wrappers of the same device match in lists and sets.
 */
package com.torverel.libbase.bean;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.List;

public class MyBluetoothDevice {
    private BluetoothDevice device;

    // 信号
    private int rssi;

    /**
     * Without a reading, the signal value defaults to 30.
     */
    public MyBluetoothDevice(BluetoothDevice device){
        this.device = device;
        this.rssi = 30;
    }

    /**
     * Stores the magnitude, so -60 becomes 60; setRssi stores its argument unchanged.
     */
    public MyBluetoothDevice(BluetoothDevice device, int rssi){
        this.device = device;
        this.rssi = Math.abs(rssi);
    }

    public String getDeviceName(){
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return "NO SN";
        }
        // With no '-', indexOf gives -1 and the whole name is kept: "ABC-123" gives "123", "ABC"
        // stays "ABC", and "ABC-" gives an empty string that is shown as "NO SN".
        int index = device.getName().indexOf("-");
        String name = device.getName().substring(index + 1, device.getName().length());
        return TextUtils.isEmpty(name) ? "NO SN" : name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof MyBluetoothDevice){
            MyBluetoothDevice dev = (MyBluetoothDevice)obj;
            // Both wrapped devices must be non-null here, whereas hashCode returns 0 for a null
            // device.
            return this.device.getAddress().equals(dev.getDevice().getAddress());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return device == null ? 0 : device.getAddress().hashCode();
    }


    /**
     * 通过 名字 在列表中查找设备
     */
    public static MyBluetoothDevice getDeviceByName(String deviceName, List<MyBluetoothDevice> devList){

        if (devList == null || devList.size() == 0) {
            return null;
        }
        MyBluetoothDevice dev = null;
        // Matches against the suffix returned by getDeviceName rather than the full name, and
        // returns the first match or null.
        for (MyBluetoothDevice bluetoothDevice : devList){
            if (!TextUtils.isEmpty(bluetoothDevice.getDeviceName()) && bluetoothDevice.getDeviceName().equals(deviceName)){
                dev = bluetoothDevice;
                break;
            }
        }
        return dev;
    }
}
