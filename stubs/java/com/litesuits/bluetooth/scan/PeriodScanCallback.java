/*
 * Stand-in for litesuits BLE's PeriodScanCallback (not served): an LE scan callback that
 * LiteBluetooth stops after the given period, telling it through onScanTimeout.
 */
package com.litesuits.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {

    private final long timeoutMillis;

    public PeriodScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public abstract void onScanTimeout();
}
