/*
 * Lets the user start the inverter self-test or clear its fault, each after confirming a warning
 * dialog, by writing a two-byte value over the Bluetooth Modbus link. Both buttons call
 * sendSelfTestCommand with the same item name and differ only in the hex value: 00AA for start and
 * 0055 for clear. The value is parsed from hex by ByteUtils and framed by ModbusUtils, and the
 * encrypted client then sends it. Only a successful start write opens SelfTestingActivity, which
 * follows the running test.
 */
package com.torverel.libpv.ui.more.system;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;

public class InverterSelfTestActivity extends BaseActivity implements View.OnClickListener {
    private TextView startSelfTestView;
    private TextView clearFaultView;

    private AES128ModbusClient modbusClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_inverter_self_test);
        // Views are looked up first because bindListeners dereferences them. The client is built
        // before listeners exist, so no click can reach sendSelfTestCommand while it is still
        // null.
        findViews();
        initModbusClient();
        bindListeners();
    }

    private void initModbusClient() {
        modbusClient = new AES128ModbusClient(this);
    }

    private void bindListeners() {
        startSelfTestView.setOnClickListener(this);
        clearFaultView.setOnClickListener(this);
    }

    private void findViews() {
        startSelfTestView = findViewById(R.id.tv_start_self_test);
        clearFaultView = findViewById(R.id.tv_clear_self_test_fault);
    }

    // Clicks reach this method through an aspect woven around onClick.
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_start_self_test) {
            // Nothing is written until the user confirms. Dismissing or cancelling the dialog
            // sends no frame.
            new PromptDialog(this,
                             ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                             ResourceStrings.getStringById(R.string.I18N_COMMON_START_SELF_TEST_TIPS),
                             (PromptDialog.OnButtonClickListener) (isConfirm, whichButton) -> {
                                 if (isConfirm) {
                                     sendSelfTestCommand("意大利自检使能", "00AA");
                                 }
                             }).show();
        } else if (v.getId() == R.id.tv_clear_self_test_fault) {
            new PromptDialog(this,
                             ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                             ResourceStrings.getStringById(R.string.I18N_COMMON_CLEAR_SELF_TEST_FAULT_TIPS),
                             (PromptDialog.OnButtonClickListener) (isConfirm, whichButton) -> {
                                 if (isConfirm) {
                                     sendSelfTestCommand("意大利自检使能", "0055");
                                 }
                             }).show();
        }
    }

    private void sendSelfTestCommand(String itemName, String itemValue) {
        // Without a connection the method returns after a toast and before the progress dialog
        // opens, so there is no dialog left to dismiss.
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            return;
        }
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        byte[] operationWriteFrame = ModbusUtils.buildOperationWriteFrame(context, itemName, ByteUtils.hexStringToBytes(itemValue), 1);
        modbusClient.sendCommand(operationWriteFrame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // Only the start value opens the progress screen. A successful clear shows the
                // toast and stays here.
                if ("00AA".equals(itemValue)) {
                    SelfTestingActivity.start(InverterSelfTestActivity.this);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                // The progress dialog opened before sending is dismissed here, not in onSuccess or
                // onFailure.
                dismissProgressDialog();
            }
        });
    }
}
