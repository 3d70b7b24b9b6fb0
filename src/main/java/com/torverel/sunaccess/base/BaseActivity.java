/*
 * Base activity that the app's screens extend. It sets up the activity, records usage time through
 * StatService and listens for the connection-status broadcast while in the foreground. It also
 * offers shared helpers for one reused progress dialog and for short or long toasts. The receiver
 * is created and registered in onResume and unregistered in onPause, so the two must stay paired;
 * subclasses react to the broadcast by overriding onBluetoothDisconnected.
 */
package com.torverel.sunaccess.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.util.activity.ActivityInitializer;
import com.torverel.sunaccess.util.ToastUtils;
import com.tencent.stat.StatService;

public class BaseActivity extends AppCompatActivity {
    protected String tag = this.getClass().getSimpleName();
    protected boolean resumed = true;
    protected Context context;
    protected ProgressDialog progressDialog;
    private ConnectStatusReceiver connectStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ActivityInitializer runs before super.onCreate, so whatever it applies is in place
        // before the framework restores saved state.
        ActivityInitializer.init(this);
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计时长
        StatService.onResume(this);
        // resumed mirrors the foreground state: it is true from onResume until onPause, and it
        // already starts out true before the first onResume.
        resumed = true;

        //接收蓝牙连接状态的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torverel.sunaccess.BROAD_CONNECT_STATUS");
        // A new receiver is made on every resume, and the field keeps the latest one so onPause
        // unregisters exactly that instance.
        connectStatusReceiver = new ConnectStatusReceiver();
        registerReceiver(connectStatusReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //统计时长
        StatService.onPause(this);
        resumed = false;

        // This matches the registration in onResume; dropping either side would leak the receiver
        // or make unregistering throw.
        unregisterReceiver(connectStatusReceiver);

    }

    /**
     * 显示进度对话框
     *
     * @param resId String资源id
     */
    protected void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    /**
     * 显示进度对话框
     *
     * @param msg String文本
     */
    protected void showProgressDialog(String msg) {
        // The dialog is created once and then reused; later calls only change its message, and
        // show() is skipped while it is already visible.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Appending "" turns a null message into the text "null" instead of passing null on.
        progressDialog.setMessage(msg + "");
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * 设置对话框
     *
     * @param cancel 是否可以取消
     */
    protected void setProgressCancelable(boolean cancel) {
        // Before the first showProgressDialog there is no dialog yet, so this call does nothing.
        if (progressDialog != null)
            progressDialog.setCancelable(cancel);
    }


    /**
     * 关闭进度对话框
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示Toast
     *
     * @param msgId 资源id
     */
    protected void showToast(int msgId) {
        showToast(getString(msgId));
    }

    /**
     * 显示Toast
     *
     * @param msg Msg
     */
    protected void showToast(String msg) {
        ToastUtils.showShort(msg);
    }

    protected void showLongToast(int msgId) {
        showLongToast(getString(msgId));
    }

    protected void showLongToast(String msg) {
        ToastUtils.showLong(msg);
    }

    public class ConnectStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action is treated as a disconnect, and it only arrives
            // between onResume and onPause.
            if ("com.torverel.sunaccess.BROAD_CONNECT_STATUS".equals(intent.getAction())) {
                onBluetoothDisconnected();
            }
        }
    }


    /**
     * The default reaction is a toast; subclasses override this to add their own handling.
     */
    protected void onBluetoothDisconnected() {
        showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
    }

}
