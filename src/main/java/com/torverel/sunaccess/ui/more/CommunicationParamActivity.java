/*
 * Reads the device's communication settings over the Bluetooth Modbus link and lets the user
 * change them row by row. Both onCreate and a swipe-to-refresh send message 0 to the handler.
 * Message 0 reads the device address, and its onFinish sends message 1 only for users whose stored
 * user_level is at least 3; otherwise it ends the refresh. Message 1 reads one four-register block
 * and spreads it over the baud, check and stop-bit rows through showParamValue. Each row's tag
 * holds its current numeric code, which showSelectDialog passes to the dialog as the preselected
 * value.
 */
package com.torverel.sunaccess.ui.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.common.utils.ConfigStore;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.utils.ByteUtils;
import com.torverel.sunaccess.utils.CommandFactory;
import com.torverel.sunaccess.utils.ResultNotifier;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.widget.SelectCommunicationDialog;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;
import com.tencent.bugly.crashreport.BuglyLog;

public class CommunicationParamActivity extends BaseActivity implements View.OnClickListener {
    private VerticalSwipeRefreshLayout swipeRefreshLayout;

    private TextView titleView;
    private ImageView backButton;
    private ImageView optionIcon;

    /**
     * Created once in initData and shared by both read steps of the handler.
     */
    private ModbusClient modbusClient;

    /**
     * Row layouts; child 1 of each row is the value text, and the row's tag carries the current
     * code.
     */
    private ViewGroup deviceAddressLayout;
    private ViewGroup baudRateLayout;
    private ViewGroup uartCheckLayout;
    private ViewGroup uartStopBitLayout;
    /**
     * Shown only at user_level 3 or above, the same threshold that gates the UART read in the
     * handler.
     */
    private View highPermissionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_communication_param);

        this.initViews();
        this.initData();
        this.initListeners();

        // Starts the first read only after the views, the client and the listeners exist, because
        // the handler touches all of them.
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.backButton = (ImageView) this.findViewById(R.id.iv_back);
        this.optionIcon = (ImageView) this.findViewById(R.id.iv_option);
        this.highPermissionView = this.findViewById(R.id.view_high_permission);
        this.deviceAddressLayout = (ViewGroup) this.findViewById(R.id.ll_device_address);
        ResultNotifier.setLayoutLabel(context, this.deviceAddressLayout, R.string.I18N_COMMON_DEVICE_ADDRESS);

        this.baudRateLayout = (ViewGroup) this.findViewById(R.id.ll_baud_rate);
        ResultNotifier.setLayoutLabel(context, this.baudRateLayout, R.string.I18N_COMMON_COMMUNICATION_PARAM_BAUD);

        this.uartCheckLayout = (ViewGroup) this.findViewById(R.id.ll_uart_check);
        ResultNotifier.setLayoutLabel(context, this.uartCheckLayout, R.string.I18N_COMMON_CHECK);
        this.uartStopBitLayout = (ViewGroup) this.findViewById(R.id.ll_uart_stop_flag);
        ResultNotifier.setLayoutLabel(context, this.uartStopBitLayout, R.string.I18N_COMMON_STOP_BIT);

        this.swipeRefreshLayout = (VerticalSwipeRefreshLayout) this.findViewById(R.id.swipe_container);
    }

    private void initData() {
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.titleView.setText(R.string.I18N_COMMON_COMM_PARAMETERS);
        this.modbusClient = new ModbusClient(this);
        if (ConfigStore.getInstance(this.context).getInt("user_level") >= 3) {
            this.highPermissionView.setVisibility(View.VISIBLE);
        } else {
            this.highPermissionView.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        this.backButton.setOnClickListener(this);
        this.deviceAddressLayout.setOnClickListener(this);
        this.baudRateLayout.setOnClickListener(this);
        this.uartCheckLayout.setOnClickListener(this);
        this.uartStopBitLayout.setOnClickListener(this);

        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // While the spinner is on, reads are still writing into the rows, so every click except
        // back only shows a toast; the back button is always allowed to leave.
        if (v.getId() != this.backButton.getId() && swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            this.showToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        if (v.getId() == this.backButton.getId()) {
            this.finish();
        } else if (v.getId() == this.deviceAddressLayout.getId()) {
            // Address row: on success only the tag changes, and it is set to the returned String,
            // while the read in message 0 stores an Integer there.
            ResultNotifier.showValueSelector(context, deviceAddressLayout, "通讯地址", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean isSuccess, String newValue, String callbackTag) {
                    if (isSuccess) {
                        deviceAddressLayout.setTag(newValue);
                    }
                }
            });
        } else if (v.getId() == this.baudRateLayout.getId()) {
            showSelectDialog(baudRateLayout, "波特率");
        } else if (v.getId() == this.uartCheckLayout.getId()) {
            showSelectDialog(uartCheckLayout, "校验");
        } else if (v.getId() == this.uartStopBitLayout.getId()) {
            showSelectDialog(uartStopBitLayout, "停止位");
        }
    }

    /**
     * Opens the selection dialog for a baud, check or stop-bit row, with the title string acting
     * as the parameter key. On success the dialog's name goes to child 1 and its code to the tag;
     * on failure, codes 1 to 4 pick specific messages and any other code picks the generic one.
     */
    private void showSelectDialog(final View view, final String title) {
        ViewGroup viewGroup = (ViewGroup) view;
        String currentValue = ((TextView) viewGroup.getChildAt(0)).getText().toString();
        // Stays -1 when the tag is null (the unboxing throws) or is not an Integer (the cast
        // throws); both exceptions are swallowed so the dialog still opens.
        int currentCode = -1;
        try {
            currentCode = (Integer) view.getTag();
        } catch (Exception e) {
        }
        SelectCommunicationDialog dialog = new SelectCommunicationDialog(context, title, currentCode, currentValue, new SelectCommunicationDialog.OnItemClickListener() {
            @Override
            public void onClick(String newValue, int newCode, boolean isSuccess) {
                if (isSuccess) {
                    ((TextView) ((ViewGroup) view).getChildAt(1)).setText("" + newValue);
                    view.setTag(newCode);
                    showToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
                } else {
                    if (newCode == 1) {
                        showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE1);
                    } else if (newCode == 2) {
                        showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE2);
                    } else if (newCode == 3) {
                        showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);
                    } else if (newCode == 4) {
                        showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                    } else {
                        showToast(R.string.I18N_COMMON_PARAM_SET_FAILURE);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Turns one register into a row's display. 0xFFFF shows the uninitialized text; for example,
     * two 0xFF bytes give 65535 whatever the byte order. Any other value is looked up as an option
     * under the title key, and when no option matches, the row keeps its old text and tag.
     */
    private void showParamValue(final ViewGroup view, final byte[] bytes, String title) {
        int value = ByteUtils.toUnsignedShort(bytes);
        if (value == 0xFFFF) {
            ((TextView) view.getChildAt(1)).setText(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
            return;
        }
        SelectOption option = CommandFactory.findOption(context, title, value);
        if (option != null) {
            view.setTag(value);
            ((TextView) view.getChildAt(1)).setText(option.getName());
        }
    }

    /**
     * Runs on the main thread. Message 0 reads the address and message 1 reads the UART block, so
     * the second read is only sent from the first one's onFinish.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When the activity is not resumed, the message is dropped and the spinner is stopped
            // so clicks are not blocked forever.
            if (!resumed) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            // With Bluetooth down, neither read is sent; the spinner is cleared so the rows stay
            // editable.
            if (!MainApplication.getInstance().getBluetooth().isConnected()) {
                swipeRefreshLayout.setRefreshing(false);
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {

                case 0:
                    // Turns the spinner on for both the swipe and the onCreate message; clicks on
                    // rows are refused until a final onFinish turns it off.
                    swipeRefreshLayout.setRefreshing(true);
                    byte[] addressData = CommandFactory.buildReadCommand(context, "通讯地址");
                    modbusClient.send(addressData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // Stores the address as an Integer tag, so showSelectDialog-style
                                // readers can unbox it; the text gets the same number with a
                                // trailing space.
                                deviceAddressLayout.setTag(ByteUtils.toUnsignedShort(buffer));
                                ((TextView) deviceAddressLayout.getChildAt(1)).setText(ByteUtils.toUnsignedShort(buffer) + " ");
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            ResultNotifier.showError(context, getString(R.string.I18N_COMMON_DEVICE_ADDRESS), code);
                        }

                        @Override
                        public void onFinish() {
                            // This is the step that chains to message 1 or ends the refresh, so a
                            // user below level 3 never sends the UART read.
                            if (ConfigStore.getInstance(context).getInt("user_level") >= 3) {
                                handler.sendEmptyMessage(1);
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                    break;
                case 1:
                    // Reads four registers starting at this key and expects 8 bytes back.
                    byte[] buadData = CommandFactory.buildReadCommand(context, "目标端口", 4);
                    modbusClient.send(buadData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            // Only a reply of exactly 8 bytes is used. Bytes 0 to 1 (register 0)
                            // are not shown; bytes 2 to 3, 4 to 5 and 6 to 7 fill the baud, check
                            // and stop-bit rows in that order.
                            if (buffer != null && buffer != null && buffer.length == 4 * 2) {
                                byte[] high = new byte[2];
                                System.arraycopy(buffer, 2, high, 0, 2);
                                showParamValue(baudRateLayout, high, "波特率");
                                byte[] mid = new byte[2];
                                System.arraycopy(buffer, 4, mid, 0, 2);
                                showParamValue(uartCheckLayout, mid, "校验");
                                byte[] low = new byte[2];
                                System.arraycopy(buffer, 6, low, 0, 2);
                                showParamValue(uartStopBitLayout, low, "停止位");
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            ResultNotifier.showError(context, getString(R.string.I18N_COMMON_UART_PARAMETER), code);
                        }

                        @Override
                        public void onFinish() {
                            // Ends the refresh chain and lifts the click block set by the spinner.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages keeps a pending read from starting after the activity is gone.
        BuglyLog.e(tag, "onDestroy");
        //销毁所有handler任务
        handler.removeCallbacksAndMessages(null);
    }
}
