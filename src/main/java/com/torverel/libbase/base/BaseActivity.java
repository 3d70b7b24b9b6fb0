/*
 * Base screen for the app's activities: it tints the status bar, adds itself to the application's
 * activity list, records page statistics, and gives subclasses one shared progress dialog plus
 * toast helpers. While resumed it listens for loss of the device link. On one device brand it
 * watches the system Bluetooth adapter state and tears down the GATT connection itself; on every
 * other brand it listens for the app's own connection-status broadcast. Both paths end in
 * onBluetoothDisconnected, which subclasses can override. The receiver is registered in onResume
 * and unregistered in onPause, so both methods must take the same branch.
 */
package com.torverel.libbase.base;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.DeviceInfo;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.stat.StatService;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created on the first showProgressDialog call and reused afterwards, so later calls only
     * change the message.
     */
    protected ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate and null before that.
     */
    protected Context context;

    private BroadcastReceiver bluetoothStateReceiver;
    private ConnectStatusReceiver connectStatusReceiver;
    /**
     * Activity标签TAG
     */
    protected String tag = this.getClass().getSimpleName();
    /**
     * 获取界面可视状态
     */
    protected boolean isResumed = true;

    /**
     *  防止蓝牙关闭广播多次触发重复的操作
     */
    private boolean bluetoothDisabled = false;

    /**
     * Registered only on the brand-specific branch of onResume. The bluetoothDisabled flag makes
     * the teardown run once per switch-off: the first STATE_OFF sets it, and STATE_ON or the next
     * onResume clears it, so any further STATE_OFF broadcast in between is ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The fallback 0 matches neither handled state, so a broadcast without the
                    // extra does nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            if (bluetoothDisabled) {
                                break;
                            }
                            bluetoothDisabled = true;
                            BaseApp app = BaseApp.getInstance();
                            // The GATT link is closed first, and the stored connection is reset
                            // only when the application still holds a connected device.
                            app.getBluetooth().closeBluetoothGatt();
                            if (app.getConnectedDevice() != null) {
                                app.resetConnection();
                            }

                            BuglyLog.e(tag, "蓝牙：STATE_OFF----------关闭");
                            onBluetoothDisconnected();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            bluetoothDisabled = false;
                            BuglyLog.e(tag, "蓝牙：STATE_TURNING_ON-----------打开");
                            break;
                    }
                    break;
            }
        }
    }
    /**
     * Registered on every other brand; it reacts only to the app's own connection-status action
     * and keeps no state of its own.
     */
    public class ConnectStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.torverel.sunaccess.BROAD_CONNECT_STATUS".equals(intent.getAction())) {
                onBluetoothDisconnected();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //状态栏
        setStatusBarColor(Color.WHITE);
        // The status bar is set before any content view exists, so in setStatusBarColor the
        // content frame's first child is normally null and only the window flags are applied.
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so the activity leaves the application's list
        // when it is destroyed.
        BaseApp.addActivity(this);
        context = this;
    }

    @Override
    protected void onDestroy() {
        BaseApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The statistics session starts here and ends with StatService.onPause in onPause.
        StatService.onResume(this);
        isResumed = true;
        // The brand string picks the receiver, and onPause repeats the same check so that it
        // unregisters the receiver registered here.
        if (DeviceInfo.getBrand().contains("motorola")) {
            // Cleared on every resume on this branch, so the first STATE_OFF after returning to
            // the screen triggers the teardown again.
            bluetoothDisabled = false;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothStateReceiver = new BluetoothStateReceiver();
            context.registerReceiver(bluetoothStateReceiver, filter);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torverel.sunaccess.BROAD_CONNECT_STATUS");
            connectStatusReceiver = new ConnectStatusReceiver();
            registerReceiver(connectStatusReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        isResumed = false;
        // The null checks skip unregistering when the receiver for this branch was never created.
        if (DeviceInfo.getBrand().contains("motorola")) {
            if (bluetoothStateReceiver != null) {
                unregisterReceiver(bluetoothStateReceiver);
            }
        } else {
            if (connectStatusReceiver != null) {
                unregisterReceiver(connectStatusReceiver);
            }
        }
    }

    /**
     * 设置状态栏颜色
     */
    protected void setStatusBarColor(int statusColor) {
        // Below API 21 nothing changes. On API 21 and 22 the method reaches the content lookup,
        // but the colour steps and the child steps both need API 23, so nothing visible changes
        // there.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 23) {
            window.setStatusBarColor(statusColor);
            // The colour set above is drawn only when translucent status is cleared and system bar
            // backgrounds are enabled. The next call asks for dark icons on a light bar, and
            // because it is a plain set it replaces any other system UI visibility flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //状态栏使用深色图标
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ViewGroup contentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        View childView = contentView.getChildAt(0);
        // When a content child exists on API 23 or later, it stops fitting system windows and the
        // insets are dispatched again so the change takes effect.
        if (childView != null && Build.VERSION.SDK_INT >= 23) {
            childView.setFitsSystemWindows(false);
            ViewCompat.requestApplyInsets(childView);
        }
    }

    /**
     * 显示进度对话框
     *
     * @param resid 资源ID
     */
    protected void showProgressDialog(int resid) {
        // Turns the resource id into text through ResourceStrings and then reuses the String
        // overload.
        String message = ResourceStrings.getStringById(resid);
        showProgressDialog(message);
    }

    /**
     * 显示进度提示对话框
     */
    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomProgressDialog);
        }
        // Appending an empty string turns a null message into the text "null" instead of throwing.
        progressDialog.setMessage(message + "");
        // Show is skipped when the dialog is already visible, so a second call only updates the
        // message.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showProgressDialog(String message, boolean isCancelled) {
        showProgressDialog(message);
        // Cancelability is set after the dialog is shown and stays on the shared dialog for later
        // calls until it is changed again.
        progressDialog.setCancelable(isCancelled);
    }


    protected void setProgressDialogCancelable(boolean isCancelled) {
        // Does nothing until a dialog has been created.
        if (progressDialog != null) {
            progressDialog.setCancelable(isCancelled);
        }
    }

    /**
     * 取消进度提示对话框
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示悬浮提示
     */
    protected void showToast(String message) {
        ToastUtils.showToast(message);
    }

    /**
     * 显示悬浮提示
     *
     * @param resid 资源ID
     */
    protected void showLongToast(int resid) {
        showLongToast(ResourceStrings.getStringById(resid));
    }

    /**
     * 显示悬浮提示
     */
    protected void showLongToast(String message) {
        ToastUtils.showShortToast(message);
    }

    /**
     * 显示悬浮提示
     *
     * @param resid 资源ID
     */
    protected void showCenterToast(int resid) {
        showCenterToast(ResourceStrings.getStringById(resid));
    }

    /**
     * 显示悬浮提示
     */
    protected void showCenterToast(String message) {
        ToastUtils.showLongToast(message);
    }

    /**
     * 蓝牙断开连接后的处理
     */
    protected void onBluetoothDisconnected() {
        // Called from both receivers; it hides any open progress dialog before showing the
        // disconnect toast.
        dismissProgressDialog();
        showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
    }
}
