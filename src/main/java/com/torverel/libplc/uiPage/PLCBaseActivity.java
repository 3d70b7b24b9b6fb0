/*
 * Reconnects to a Bluetooth LE device by address and reports the outcome with toasts and a
 * progress dialog. connectByAddress stores the address and takes the LiteBluetooth object from
 * BaseApp, so it must run first. tryConnect makes sure the adapter is on and location is allowed,
 * scanForDevice looks for the address, and connectDevice opens GATT under a 10 second deadline.
 * gattCallback retries failed connects, discovers services and negotiates priority and MTU, ending
 * in handleConnectSuccess or handleConnectFailure on the UI thread. retryTimes, deviceFound and
 * connectTimer are shared across these steps.
 */
package com.torverel.libplc.uiPage;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.MyBluetoothDevice;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.LocationUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.Timer;
import java.util.TimerTask;

public class PLCBaseActivity extends BaseActivity{
    private Timer connectTimer;
    /**
     * Counts retries after the first failed connect, so with 2 there are at most three attempts:
     * failures at retryTimes 0 and 1 retry, and the one at 2 reports failure.
     */
    private int maxRetryTimes = 2;
    private int retryTimes = 0;
    private BaseApp bleHelper;
    private LiteBluetooth liteBluetooth;
    private String targetAddress;
    /**
     * Set by the first matching scan result. Later results and the scan timeout check it, so only
     * one connect starts per tryConnect.
     */
    private boolean deviceFound = false;
    private PeriodScanCallback scanCallback;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code that tryConnect passes to enableBluetoothIfDisabled. The flow
        // restarts only if the adapter is now on.
        if (requestCode == 101 && liteBluetooth != null && liteBluetooth.getBluetoothAdapter().isEnabled()) {
            tryConnect();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private LiteBleGattCallback gattCallback = new LiteBleGattCallback() {

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            // A connected link alone is not success; the flow continues in onServicesDiscovered.
            gatt.discoverServices();
        }

        @Override
        public void onConnectFailure(BleException exception) {
            // The deadline timer also sets retryTimes to the maximum, so a failure arriving after
            // it fires is not retried.
            if (retryTimes < maxRetryTimes) {
                retryTimes++;
                liteBluetooth.retryConnect(false);
                BuglyLog.e(tag, "mRetryTimes = " + retryTimes);
            } else {
                // handleConnectFailure shows a toast and dismisses a dialog, so it is posted to
                // the UI thread like every other outcome here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectFailure();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery closes the GATT connection and is reported without any retry.
                liteBluetooth.closeBluetoothGatt();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectFailure();
                    }
                });
                return;
            }
            retryTimes = 0;
            bleHelper.setConnectedDevice(new MyBluetoothDevice(gatt.getDevice()));

            // On API 21 and up, success is reported from onMtuChanged once the 230 byte MTU
            // request is answered. Below 21, priority and MTU cannot be requested, so success is
            // reported here directly.
            if (Build.VERSION.SDK_INT >= 21) {
                liteBluetooth.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                liteBluetooth.getBluetoothGatt().requestMtu(230);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectSuccess();
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BuglyLog.e(tag, "mtu\u6a21\u5f0f\u534f\u5546 mtu = " + mtu);
            // The MTU reported by the callback is stored in BaseApp before success is shown.
            bleHelper.setMtu(mtu);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConnectSuccess();
                }
            });
        }
    };

    protected void showDisconnectDialog() {
        // The tip is formatted with the current user id. The dialog has no cancel option, and only
        // confirming reconnects, to the address BaseApp holds.
        String tip = ResourceStrings.getFormattedById(R.string.I18N_COMMON_BLUETOOTH_DISCONNECT_TIP, BaseApp.getInstance().getUserId());
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_BLUETOOTH_DISCONNECT), tip, new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirmed, int index) {
                if (confirmed) {
                    connectByAddress(BaseApp.getInstance().getDeviceAddress());
                }
            }
        }).withoutCancel().show();
    }

    /**
     * Entry point for each reconnect. It refreshes bleHelper and liteBluetooth from BaseApp, which
     * the later steps dereference.
     */
    protected void connectByAddress(String targetAddr) {
        targetAddress = targetAddr;
        bleHelper = BaseApp.getInstance();
        liteBluetooth = bleHelper.getBluetooth();

        tryConnect();
    }

    private void tryConnect() {
        // Each attempt starts with a fresh retry count and no found device.
        retryTimes = 0;
        deviceFound = false;
        if (liteBluetooth != null && liteBluetooth.getBluetoothAdapter() != null) {
            if (liteBluetooth.getBluetoothAdapter().isEnabled()) {
                requestLocationPermission();
            } else {
                liteBluetooth.enableBluetoothIfDisabled(PLCBaseActivity.this, 101);
            }
        } else {
            // A missing Bluetooth object or adapter is treated as a lost connection.
            onBluetoothDisconnected();
        }
    }

    private void requestLocationPermission() {
        // Below Android M no runtime permission is asked and scanning starts at once. From M on,
        // fine location must be granted and location switched on. If location is off, the dialog
        // only opens settings or shows a toast, and no scan starts from this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextHolder.requestPermission(PLCBaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, new ContextHolder.PermissionCallback() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    boolean isLocationEnable = LocationUtils.isLocationEnabled(PLCBaseActivity.this.context);
                    if (!isLocationEnable) {
                        new PromptDialog(PLCBaseActivity.this.context,
                                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_ANDROID_M_NEED),
                                new PromptDialog.OnButtonClickListener() {
                                    @Override
                                    public void onClick(boolean confirmed, int index) {
                                        if (confirmed) {
                                            LocationUtils.openLocationSettings(PLCBaseActivity.this);
                                        } else {
                                            showLongToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                                        }
                                    }
                                }).show();
                    } else {
                        scanForDevice();
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse deniedPermission) {
                    showLongToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                }
            });
        } else {
            scanForDevice();
        }
    }

    private void scanForDevice() {
        // The progress dialog is shown first, so the exits below dismiss it, including this early
        // return.
        showProgressDialog(getString(R.string.I18N_COMMON_RECONNECTING), false);
        if (liteBluetooth == null || liteBluetooth.getBluetoothAdapter() == null || !liteBluetooth.getBluetoothAdapter().isEnabled()) {
            showCenterToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            dismissProgressDialog();
            return;
        }
        // The callback is created once and reused on later scans. It reads targetAddress and
        // deviceFound when results arrive, so a new address from connectByAddress still applies.
        if (scanCallback == null) {
            scanCallback = new PeriodScanCallback(3000) {
                @Override
                public void onScanTimeout() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the address is matched, connectDevice owns the outcome and the
                            // timeout does nothing.
                            if (!deviceFound) {
                                onBluetoothDisconnected();
                                dismissProgressDialog();
                            }
                        }
                    });
                }

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (deviceFound) {
                        return;
                    }
                    if (targetAddress.equals(device.getAddress())) {
                        deviceFound = true;
                        // Scanning stops before the connect, which is started 200 ms later on the
                        // main thread.
                        liteBluetooth.stopScan(scanCallback);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectDevice(device);
                            }
                        }, 200);
                    }
                }

            };
        }
        liteBluetooth.startLeScan(scanCallback);
    }

    public void connectDevice(BluetoothDevice device) {
        if (liteBluetooth != null && liteBluetooth.getBluetoothAdapter().isEnabled() && device != null) {
            // The earlier connection and GATT object are cleared first, so the new connect starts
            // from a closed state.
            bleHelper.resetConnection();
            liteBluetooth.closeBluetoothGatt();
            liteBluetooth.connect(device, false, this.gattCallback);

            // Overall 10 second deadline. handleConnectSuccess, handleConnectFailure and
            // onDestroy cancel it.
            connectTimer = new Timer();
            connectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting retryTimes to the maximum keeps onConnectFailure from
                            // retrying after the deadline. The link is closed before the failure
                            // is shown.
                            retryTimes = maxRetryTimes;
                            liteBluetooth.closeBluetoothGatt();
                            bleHelper.resetConnection();
                            handleConnectFailure();
                        }
                    });
                }
            }, 10000);
        } else {
            onBluetoothDisconnected();
        }
    }

    public void handleConnectFailure() {
        BuglyLog.e(tag, "connectFailure");
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECT);
        dismissProgressDialog();
    }

    public void handleConnectSuccess() {
        BuglyLog.e(tag, "connectSuccess");
        retryTimes = 0;
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        showCenterToast(R.string.I18N_COMMON_BLUETOOTH_IS_CONNECTED);
        // From here on, GATT events go to BaseApp's callback instead of this activity's.
        liteBluetooth.removeGattCallback(gattCallback);
        liteBluetooth.addGattCallback(bleHelper.getGattCallback());
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    public int dpToPx(float dpValue) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28.
        return (int) (dpValue * density + 0.5f);
    }
}
