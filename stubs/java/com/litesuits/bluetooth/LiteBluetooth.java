/*
 * Stand-in for LiteBluetooth of litesuits BLE, which no registry serves: one GATT connection over
 * Android's BluetoothAdapter and BluetoothGatt, whose events go to the connect callback and to
 * every callback added beside it. Written from the calls that this app makes.
 */
package com.litesuits.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LiteBluetooth {

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<BluetoothGattCallback> callbacks = new LinkedHashSet<>();
    private BluetoothGatt bluetoothGatt;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothDevice lastDevice;
    private LiteBleGattCallback lastCallback;
    private Runnable scanTimeout;

    public LiteBluetooth(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean isConnected() {
        return bluetoothGatt != null && connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public LiteBleConnector newBleConnector() {
        return new LiteBleConnector(this);
    }

    public synchronized void addGattCallback(BluetoothGattCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeGattCallback(BluetoothGattCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized void cleanCallback() {
        callbacks.clear();
    }

    private synchronized List<BluetoothGattCallback> currentCallbacks() {
        return new ArrayList<>(callbacks);
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes to onActivityResult with requestCode.
     */
    public void enableBluetoothIfDisabled(Activity activity, int requestCode) {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        }
    }

    /**
     * Scans until the callback's period ends, then stops and tells it.
     */
    public boolean startLeScan(final PeriodScanCallback callback) {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
        }
        if (callback.getTimeoutMillis() > 0) {
            scanTimeout = new Runnable() {
                @Override
                public void run() {
                    stopScan(callback);
                    callback.onScanTimeout();
                }
            };
            handler.postDelayed(scanTimeout, callback.getTimeoutMillis());
        }
        return bluetoothAdapter.startLeScan(callback);
    }

    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Connects to the device; the callback stays among the callbacks until it is removed.
     */
    public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, LiteBleGattCallback callback) {
        lastDevice = device;
        lastCallback = callback;
        addGattCallback(callback);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(context, autoConnect, coreGattCallback);
        if (bluetoothGatt == null) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            callback.onConnectFailure(new BleException(BleException.ERROR_CODE_GATT, "connectGatt gave no connection"));
        }
        return bluetoothGatt;
    }

    /**
     * Connects again to the last device, with the last connect callback.
     */
    public BluetoothGatt retryConnect(boolean autoConnect) {
        closeBluetoothGatt();
        return lastDevice == null ? null : connect(lastDevice, autoConnect, lastCallback);
    }

    public void closeBluetoothGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (gatt == bluetoothGatt) {
                connectionState = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            }
            if (!connected) {
                gatt.close();
                if (gatt == bluetoothGatt) {
                    bluetoothGatt = null;
                }
            }
            for (BluetoothGattCallback callback : currentCallbacks()) {
                if (callback instanceof LiteBleGattCallback) {
                    if (connected) {
                        ((LiteBleGattCallback) callback).onConnectSuccess(gatt, status);
                    } else {
                        ((LiteBleGattCallback) callback).onConnectFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "connection lost, status " + status));
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback callback : currentCallbacks()) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback callback : currentCallbacks()) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback callback : currentCallbacks()) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BluetoothGattCallback callback : currentCallbacks()) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }
    };
}
