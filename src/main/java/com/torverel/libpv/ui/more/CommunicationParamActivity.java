/*
 * Reads and edits a device's communication settings over a Bluetooth Modbus link: the device
 * address and, for users whose stored level is at least 3, baud rate, parity check and stop bit.
 * Reads run as a chain of Handler messages. Message 0 reads the address, and its onFinish posts
 * message 1 for the port block when the level allows; otherwise it ends the refresh. The swipe
 * container's tag is a busy flag shared by the handler, the pull-to-refresh listener and the click
 * path, so a new read is not started while one runs. Clicks pass through FastClickFilterAspect,
 * which then runs handleClick to open an edit or select dialog for the clicked row.
 */
package com.torverel.libpv.ui.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libpv.R;
import com.torverel.libpv.widget.SelectCommunicationDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CommunicationParamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built once in the static initializer and reused by onClick for every click, so it must exist
     * before the first click arrives.
     */
    private static JoinPoint.StaticPart ON_CLICK_STATIC_PART = null;

    /**
     * Each row group holds a label TextView at child 0 and a value TextView at child 1. Its tag
     * keeps the last value read or chosen, which showSelectDialog later reads back as the selected
     * position.
     */
    ViewGroup deviceAddressGroup;
    private View highPermissionView;
    private ViewGroup baudRateGroup;
    private ViewGroup uartCheckGroup;
    private ViewGroup stopBitGroup;
    /**
     * Sends both read frames; it is created in initViewState, which onCreate runs before posting
     * the first message.
     */
    private AES128ModbusClient modbusClient;

    private VerticalSwipeRefreshLayout swipeContainer;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // A message that arrives while the screen is not resumed only resets the busy state
            // and sends nothing to the device.
            if (!isResumed) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                return;
            }
            // With the link down, the refresh ends with a toast instead of sending a frame that
            // cannot be answered.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            byte[] data;
            switch (message.what) {
                case 0:
                    swipeContainer.setRefreshing(true);
                    swipeContainer.setTag(true);
                    data =
                            ModbusUtils.buildOperationReadFrame(context, "通讯地址");
                    modbusClient.sendCommand(data, new ModbusClient
                            .OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (data != null) {
                                // The tag keeps the address as an Integer, while the row text
                                // shows the same number followed by a space.
                                deviceAddressGroup.setTag(ByteUtils.bytesToInt(data));
                                ((TextView) deviceAddressGroup.getChildAt(1)).setText
                                        (ByteUtils.bytesToInt(data) + " ");

                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getString(R.string
                                    .I18N_COMMON_DEVICE_ADDRESS), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Only level 3 and above see the high-permission block (see
                            // initViewState), so only then is message 1 chained to read the port
                            // block; otherwise the refresh ends here.
                            if (AppPreferences.getInstance(context).getInt("sunaccess_user_level") >= 3) {

                                messageHandler.sendEmptyMessage(1);
                            } else {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setTag(false);
                            }
                        }
                    });
                    break;
                case 1:
                    // Asks for a length of 4 on the port block key. The reply is used only when it
                    // is exactly 8 bytes, split into 2-byte values at offsets 2, 4 and 6 for baud
                    // rate, check and stop bit; bytes 0 and 1 are not used.
                    data = ModbusUtils.buildOperationReadFrameWithLength(context, "目标端口", 4);
                    modbusClient.sendCommand(data, new ModbusClient
                            .OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (data != null && data != null && data.length == 8) {
                                byte[] value = new byte[2];
                                System.arraycopy(data, 2, value, 0, 2);
                                bindParamValue(baudRateGroup, value, "波特率");

                                value = new byte[2];
                                System.arraycopy(data, 4, value, 0, 2);
                                bindParamValue(uartCheckGroup, value, "校验");

                                value = new byte[2];
                                System.arraycopy(data, 6, value, 0, 2);
                                bindParamValue(stopBitGroup, value, "停止位");

                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getString(R.string
                                    .I18N_COMMON_UART_PARAMETER), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Runs after success or failure alike, so this is the single place
                            // where the two-step read ends.
                            swipeContainer.setRefreshing(false);
                            swipeContainer.setTag(false);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    static {
        // The static join point must be filled before any onClick runs, which class initialization
        // guarantees.
        initJoinPoints();
    }

    // Static join point describing the execution of onClick(View) for the click aspect.
    private static void initJoinPoints() {
        Factory factory;
        ON_CLICK_STATIC_PART = (factory = new Factory("CommunicationParamActivity.java",
                CommunicationParamActivity.class))
                .makeSJP("method-execution",
                        factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.more.CommunicationParamActivity",
                                "android.view.View", "view", "", "void"), 125);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_communication_param);

        initViews();
        initViewState();
        setListeners();

        // The busy flag is set before the first read is posted, so a pull gesture during the
        // initial read is ignored; message 0 turns the spinner on itself.
        swipeContainer.setTag(true);
        messageHandler.sendEmptyMessage(0);
    }

    private void initViews() {
        highPermissionView = findViewById(R.id.view_high_permission);
        deviceAddressGroup = (ViewGroup) findViewById(R.id.ll_device_address);
        SettingUtils.setStatusText(context, deviceAddressGroup, R.string.I18N_COMMON_DEVICE_ADDRESS);

        baudRateGroup = (ViewGroup) findViewById(R.id.ll_baud_rate);
        SettingUtils.setStatusText(context, baudRateGroup, R.string
                .I18N_COMMON_COMMUNICATION_PARAM_BAUD);

        uartCheckGroup = (ViewGroup) findViewById(R.id.ll_uart_check);
        SettingUtils.setStatusText(context, uartCheckGroup, R.string.I18N_COMMON_CHECK);

        stopBitGroup = (ViewGroup) findViewById(R.id.ll_uart_stop_flag);
        SettingUtils.setStatusText(context, stopBitGroup, R.string.I18N_COMMON_STOP_BIT);
        swipeContainer = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
    }

    private void initViewState() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        modbusClient = new AES128ModbusClient(this);
        // The same level threshold decides here whether the port rows are visible and, in onFinish
        // of message 0, whether they are read.
        if (AppPreferences.getInstance(context).getInt("sunaccess_user_level") >= 3) {
            highPermissionView.setVisibility(View.VISIBLE);
        } else {
            highPermissionView.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        deviceAddressGroup.setOnClickListener(this);
        baudRateGroup.setOnClickListener(this);
        uartCheckGroup.setOnClickListener(this);
        stopBitGroup.setOnClickListener(this);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A true tag means a read is still running, so the gesture is dropped. The
                // unboxing cast relies on onCreate having set the tag before any refresh can fire.
                if ((boolean) swipeContainer.getTag()) {
                    return;
                }
                swipeContainer.setTag(true);
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Reached only through OnClickAspectClosure once the aspect lets a click pass. While a read is
     * in progress it refuses to edit and shows a toast, so a dialog cannot show a value that is
     * about to be overwritten.
     */
    static final void handleClick(final CommunicationParamActivity activity, View view, JoinPoint joinPoint) {
        if (activity.swipeContainer != null && activity.swipeContainer.isRefreshing()) {
            activity.swipeContainer.setTag(true);
            activity.showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        if (view.getId() == activity.deviceAddressGroup.getId()) {
            SettingUtils.showEditDialog(activity.context, activity.deviceAddressGroup, "通讯地址", new SettingUtils
                    .EditCallback() {
                @Override
                public void onEdited(boolean isSuccess, String value, String extra) {
                    if (isSuccess) {
                        // After an edit the tag holds the entered text as a String, not the
                        // Integer that the read stores.
                        activity.deviceAddressGroup.setTag(value);
                    }
                }
            });
        } else if (view.getId() == activity.baudRateGroup.getId()) {
            activity.showSelectDialog(activity.baudRateGroup, "波特率");
        } else if (view.getId() == activity.uartCheckGroup.getId()) {
            activity.showSelectDialog(activity.uartCheckGroup, "校验");
        } else if (view.getId() == activity.stopBitGroup.getId()) {
            activity.showSelectDialog(activity.stopBitGroup, "停止位");
        }
    }

    // The click is handed to FastClickFilterAspect, which proceeds into handleClick.
    @Override
    public void onClick(View view) {
        // The activity is both this and target, and the view is the single argument. The state
        // array order (activity, view, join point) must match the casts in
        // OnClickAspectClosure.run.
        JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, view);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, view, joinPoint};
        aspect.filterFastClick(new OnClickAspectClosure(state).linkClosureAndJoinPoint(69648));
    }

    private void showSelectDialog(final View view, String title) {

        // The row label from child 0 is passed to the dialog as the item title.
        String itemTitle = ((TextView) ((ViewGroup) view).getChildAt(0)).getText()
                .toString();

        int selectPos;
        try {
            // A missing tag (unboxing null) or a non-Integer tag throws here, and the dialog opens
            // with -1, meaning nothing preselected.
            selectPos = (int) view.getTag();
        } catch (Exception e) {
            selectPos = -1;
        }

        new SelectCommunicationDialog(context, title, selectPos, itemTitle, new
                SelectCommunicationDialog.OnItemClickListener() {
                    @Override
                    public void onClick(String selectValue, int selectPos, boolean isSuccess) {
                        if (isSuccess) {
                            //成功代码，更新
                            ((TextView) ((ViewGroup) (view)).getChildAt(1)).setText
                                    (NumberFormatUtils.formatNumberString(selectValue));
                            //用tag保存选中项的位置
                            view.setTag(selectPos);
                            showLongToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
                        } else {
                            // On failure the dialog's position picks a message: 1 to 4 map to
                            // specific failure texts, and any other value shows the generic
                            // failure toast.
                            if (selectPos == 1) {
                                showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE1);
                            } else if (selectPos == 2) {
                                showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE2);
                            } else if (selectPos == 3) {
                                showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);
                            } else if (selectPos == 4) {
                                showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                            } else {
                                showLongToast(R.string.I18N_COMMON_SET_FAILED);
                            }
                        }
                    }
                }).show();
    }

    /**
     * Turns one 2-byte register value into row text. 0xFFFF shows the uninitialized label. Any
     * other value is looked up among the options for the title; if no option matches, both row
     * text and tag are left unchanged.
     */
    private void bindParamValue(ViewGroup view, byte[] data, String title) {
        int value = ByteUtils.bytesToInt(data);

        if (value == 0xFFFF) {
            ((TextView) view.getChildAt(1)).setText(getString(R.string
                    .I18N_COMMON_PARAM_UNINITIALIZED));
            return;
        }

        SelectOption selectOption = null;
        selectOption = ModbusUtils.findSelectOption(context, title, value);

        if (selectOption == null) {
            return;
        } else {
            // The raw value, not a list index, becomes the tag that showSelectDialog passes on as
            // the selected position.
            view.setTag(value);
            ((TextView) view.getChildAt(1)).setText(NumberFormatUtils.formatNumberString
                    (selectOption.getName()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BuglyLog.e(tag, "onDestroy");
        // Drops pending messages, including a chained message 1, so nothing is sent after the
        // activity is gone.
        messageHandler.removeCallbacksAndMessages(null);
    }
}
