/*
 * Stand-in for litesuits BLE's LiteBleGattCallback (not served): a GATT callback that
 * LiteBluetooth also tells when a connection is made or lost.
 */
package com.litesuits.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.litesuits.bluetooth.exception.BleException;

public abstract class LiteBleGattCallback extends BluetoothGattCallback {

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onConnectFailure(BleException exception);
}
