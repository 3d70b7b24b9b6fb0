/*
 * Stand-in for litesuits BLE's LiteBleConnector (not served): writes to, and asks for
 * notifications from, one characteristic of the connected device.
 */
package com.litesuits.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.litesuits.bluetooth.LiteBluetooth;

import java.util.UUID;

public class LiteBleConnector {

    /** The standard descriptor that switches a characteristic's notifications on. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final LiteBluetooth liteBluetooth;
    private UUID serviceUUID;
    private UUID characteristicUUID;

    public LiteBleConnector(LiteBluetooth liteBluetooth) {
        this.liteBluetooth = liteBluetooth;
    }

    public LiteBleConnector withUUIDString(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        this.serviceUUID = UUID.fromString(serviceUUID);
        this.characteristicUUID = UUID.fromString(characteristicUUID);
        return this;
    }

    /** The stand-in sets no timer of its own on a write, so the timeout changes nothing. */
    public LiteBleConnector setTimeOutMillis(int timeOutMillis) {
        return this;
    }

    private BluetoothGattCharacteristic characteristic() {
        BluetoothGatt gatt = liteBluetooth.getBluetoothGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /**
     * Writes data; the answer comes to the callbacks of LiteBluetooth, and to this one if given.
     */
    public boolean writeCharacteristic(byte[] data, BluetoothGattCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic();
        if (characteristic == null) {
            return false;
        }
        liteBluetooth.addGattCallback(callback);
        characteristic.setValue(data);
        return liteBluetooth.getBluetoothGatt().writeCharacteristic(characteristic);
    }

    /**
     * Asks the device to notify changes of the characteristic.
     */
    public boolean enableCharacteristicNotification(BluetoothGattCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic();
        if (characteristic == null) {
            return false;
        }
        liteBluetooth.addGattCallback(callback);
        BluetoothGatt gatt = liteBluetooth.getBluetoothGatt();
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return true;
    }
}
