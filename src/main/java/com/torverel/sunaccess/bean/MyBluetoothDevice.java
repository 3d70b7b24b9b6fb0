/*
 * Wraps a scanned BluetoothDevice together with a signal strength and treats two devices as equal
 * when their hardware addresses match, so lists and sets see repeated scan results for one device
 * as the same entry. A static helper finds a device by part of its name.
 */
package com.torverel.sunaccess.bean;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

public class MyBluetoothDevice {

    private BluetoothDevice device;

    private int rssi;

    public MyBluetoothDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        // Stored as a magnitude, so -60 becomes 60 and a smaller value means a stronger signal;
        // setRssi stores its argument unchanged.
        this.rssi = Math.abs(rssi);
    }

    public MyBluetoothDevice(BluetoothDevice device) {
        this.device = device;
        rssi = 30;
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
    public boolean equals(Object o) {
        if (o instanceof MyBluetoothDevice) {
            MyBluetoothDevice b = (MyBluetoothDevice) o;
            // Only the addresses are compared; rssi plays no part.
            if (device.getAddress().equals(b.getDevice().getAddress()))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return device == null ? 0 : device.getAddress().hashCode();
    }

    public static MyBluetoothDevice getDeviceByName(String name, List<MyBluetoothDevice> devices) {
        if (TextUtils.isEmpty(name) || devices == null || devices.size() == 0)
            return null;
        Iterator<MyBluetoothDevice> iterator = devices.iterator();
        while (iterator.hasNext()) {
            MyBluetoothDevice d = iterator.next();
            // Returns the first device whose name contains the text. Devices without a name are
            // skipped, and an empty name or list returns null.
            if (!TextUtils.isEmpty(d.getDevice().getName()) && d.getDevice().getName().contains(name))
                return d;
        }
        return null;
    }
}
