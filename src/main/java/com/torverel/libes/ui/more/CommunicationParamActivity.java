/*
 * Shows and edits a device's communication settings over Bluetooth Modbus. These are the device
 * address and, for users whose stored "sunaccess_user_level" is 3 or more, the baud rate, check
 * and stop bit settings. A Handler runs the reads as a chain: message 0 reads the address, and its
 * onFinish either posts message 1 to read the three serial settings together or ends the refresh.
 * The swipe container's tag is a boolean busy flag shared by onCreate, the handler and the refresh
 * listener. Clicks pass through the fast-click filter to onClickBody, which opens edit or select
 * dialogs whose results are stored in each row's tag.
 */
package com.torverel.libes.ui.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libes.R;
import com.torverel.libes.widget.SelectCommunicationDialog2;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CommunicationParamActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static join point part describing onClick, built once by initPointcut in the static
     * initializer and used by every onClick call to create that click's join point.
     */
    private static JoinPoint.StaticPart pointcut = null;

    /**
     * Each setting row holds the name text at child 0 and the value text at child 1, and its tag
     * holds the current value. The code that a read produces is stored as an Integer.
     */
    ViewGroup deviceAddressLayout;
    private ViewGroup baudRateLayout;
    private ViewGroup uartCheckLayout;
    private ViewGroup uartStopFlagLayout;
    private ImageView backButton;
    private ImageView optionButton;
    private TextView titleView;
    private VerticalSwipeRefreshLayout swipeContainer;

    /**
     * Created in initData, which onCreate calls before it posts the first message, so the handler
     * never sees it null.
     */
    private AES128ModbusClient modbusClient;

    private View highPermissionView;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When the activity is not resumed, the busy flag is cleared and nothing is sent, so a
            // later swipe can start a fresh read.
            if (!isResumed) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                return;
            }
            // Checked before each step, so a disconnection between message 0 and message 1 stops
            // the chain with a toast and a cleared busy flag.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                case 0:
                    swipeContainer.setRefreshing(true);
                    swipeContainer.setTag(true);
                    byte[] thisSendCmd = ModbusUtils.buildOperationReadFrame(context, "通讯地址");
                    modbusClient.sendCommand(thisSendCmd, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (data == null)
                                return;
                            // The tag gets the decoded Integer, and the value text shows the same
                            // number followed by a space.
                            deviceAddressLayout.setTag(ByteUtils.bytesToInt(data));
                            TextView valueView = (TextView) deviceAddressLayout.getChildAt(1);
                            valueView.setText(ByteUtils.bytesToInt(data) + " ");
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getString(R.string.I18N_COMMON_DEVICE_ADDRESS), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Uses the same level threshold as initData. Below level 3 the serial
                            // rows are hidden, so the chain ends here and the busy flag is
                            // cleared.
                            if (AppPreferences.getInstance(context).getInt("sunaccess_user_level") >= 3)
                                handler.sendEmptyMessage(1);
                            else {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setTag(false);
                            }
                        }
                    });
                    break;
                case 1:
                    thisSendCmd = ModbusUtils.buildOperationReadFrameWithLength(context, "目标端口", 4);
                    modbusClient.sendCommand(thisSendCmd, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (data == null)
                                return;
                            // Only an 8-byte reply is parsed. Any other length leaves all three
                            // rows showing their previous values.
                            if (data != null && data.length == 8) {
                                // One 2-byte buffer is reused for all three copies. This works
                                // because showParamValue decodes it before the next copy
                                // overwrites it. Bytes 2-3 feed baud rate, 4-5 check and 6-7 stop
                                // bit, and bytes 0-1 are skipped.
                                byte[] bytes = new byte[2];
                                System.arraycopy(data, 2, bytes, 0, 2);
                                showParamValue(baudRateLayout, bytes, "波特率");
                                System.arraycopy(data, 4, bytes, 0, 2);
                                showParamValue(uartCheckLayout, bytes, "校验");
                                System.arraycopy(data, 6, bytes, 0, 2);
                                showParamValue(uartStopFlagLayout, bytes, "停止位");
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getString(R.string.I18N_COMMON_UART_PARAMETER), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Ends the chain, so the busy flag goes false and a later swipe is
                            // accepted again.
                            swipeContainer.setRefreshing(false);
                            swipeContainer.setTag(false);
                        }
                    });
                    break;
            }
        }
    };

    static {
        initPointcut();
    }

    /**
     * Describes the public void onClick(View view) signature of this class, so the filter aspect
     * receives a join point for that method.
     */
    private static void initPointcut() {
        Factory factory = new Factory("CommunicationParamActivity.java", CommunicationParamActivity.class);
        pointcut = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.more.CommunicationParamActivity",
                        "android.view.View", "view", "", "void"), 134);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_communication_param);
        initViews();
        initData();
        setListeners();
        // The refresh listener unboxes this tag, so it must be set before any swipe can arrive.
        // Setting it to true also makes a swipe during the first read be ignored.
        swipeContainer.setTag(true);
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        optionButton = (ImageView) findViewById(R.id.iv_option);
        highPermissionView = findViewById(R.id.view_high_permission);
        deviceAddressLayout = (ViewGroup) findViewById(R.id.ll_device_address);
        SettingUtils.setStatusText(context, deviceAddressLayout, R.string.I18N_COMMON_DEVICE_ADDRESS);
        baudRateLayout = (ViewGroup) findViewById(R.id.ll_baud_rate);
        SettingUtils.setStatusText(context, baudRateLayout, R.string.I18N_COMMON_COMMUNICATION_PARAM_BAUD);
        uartCheckLayout = (ViewGroup) findViewById(R.id.ll_uart_check);
        SettingUtils.setStatusText(context, uartCheckLayout, R.string.I18N_COMMON_CHECK);
        uartStopFlagLayout = (ViewGroup) findViewById(R.id.ll_uart_stop_flag);
        SettingUtils.setStatusText(context, uartStopFlagLayout, R.string.I18N_COMMON_STOP_BIT);
        swipeContainer = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
    }

    private void initData() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        titleView.setText(R.string.I18N_COMMON_COMM_PARAMETERS);
        modbusClient = new AES128ModbusClient(this);
        // Level 3 or more shows the high-permission section. The handler uses the same test to
        // decide whether the serial settings are read.
        if (AppPreferences.getInstance(context).getInt("sunaccess_user_level") >= 3)
            highPermissionView.setVisibility(View.VISIBLE);
        else
            highPermissionView.setVisibility(View.GONE);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        deviceAddressLayout.setOnClickListener(this);
        baudRateLayout.setOnClickListener(this);
        uartCheckLayout.setOnClickListener(this);
        uartStopFlagLayout.setOnClickListener(this);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running read is dropped. Otherwise the flag is set and the
                // chain restarts from message 0.
                if ((boolean) swipeContainer.getTag())
                    return;
                swipeContainer.setTag(true);
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Click handling, reached from onClick through CommunicationParamOnClickClosure. Clicks other
     * than back during a read are refused with a toast, so no setting is edited while values are
     * still arriving.
     */
    static final void onClickBody(final CommunicationParamActivity activity, View view, JoinPoint joinPoint) {
        if (view.getId() != activity.backButton.getId() && activity.swipeContainer != null && activity.swipeContainer.isRefreshing()) {
            activity.swipeContainer.setTag(true);
            activity.showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        // Back is excluded from the busy check above, so it finishes the activity even while a
        // read is running.
        if (view.getId() == activity.backButton.getId()) {
            activity.finish();
        } else if (view.getId() == activity.deviceAddressLayout.getId()) {
            // On success the tag becomes the edited String, whereas a read stores an Integer
            // there.
            SettingUtils.showEditDialog(activity.context, activity.deviceAddressLayout, "通讯地址", new SettingUtils.EditCallback() {
                @Override
                public void onEdited(boolean isSuccess, String value, String code) {
                    if (isSuccess) {
                        activity.deviceAddressLayout.setTag(value);
                    }
                }
            });
        } else if (view.getId() == activity.baudRateLayout.getId()) {
            activity.showSelectDialog(activity.baudRateLayout, "波特率");
        } else if (view.getId() == activity.uartCheckLayout.getId()) {
            activity.showSelectDialog(activity.uartCheckLayout, "校验");
        } else if (view.getId() == activity.uartStopFlagLayout.getId()) {
            activity.showSelectDialog(activity.uartStopFlagLayout, "停止位");
        }
    }

    /**
     * Packs the activity, the view and the join point in the order
     * CommunicationParamOnClickClosure.run unpacks them. onClickBody runs only when
     * FastClickFilterAspect runs that closure.
     */
    @Override
    public void onClick(View view) {
        // The click body runs through the fast-click filter aspect
        JoinPoint joinPoint = Factory.makeJP(pointcut, this, this, view);
        FastClickFilterAspect instance = FastClickFilterAspect.getInstance();
        Object[] args = {this, view, joinPoint};
        instance.filterRunSystemClick(new CommunicationParamOnClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    private void showSelectDialog(final View view, String itemName) {
        ViewGroup parentView = (ViewGroup) view;
        TextView nameText = (TextView) parentView.getChildAt(0);
        String name = nameText.getText().toString();

        // Falls back to -1 when the tag is null or not an Integer, because the failed cast or
        // unboxing is caught. For example, the code is -1 if the row is clicked before any read
        // has stored a value.
        int code = -1;
        try {
            code = (int) view.getTag();
        } catch (Exception e) {
        }
        // On success the row shows the chosen item name and its tag takes the new code. On
        // failure, codes 1 to 4 pick specific messages and any other code gives the generic
        // failure toast.
        new SelectCommunicationDialog2(context, itemName, code, name, new SelectCommunicationDialog2.ResultCallback() {
            @Override
            public void onResult(String itemName, int itemCode, boolean isSuccess) {
                if (isSuccess) {
                    TextView valueView = (TextView) ((ViewGroup) view).getChildAt(1);
                    valueView.setText("" + itemName);
                    view.setTag(itemCode);
                    showLongToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
                } else {
                    if (itemCode == 1)
                        showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE1);
                    else if (itemCode == 2)
                        showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE2);
                    else if (itemCode == 3)
                        showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE3);
                    else if (itemCode == 4)
                        showLongToast(R.string.I18N_COMMON_PARAM_SET_FAILURE4);
                    else
                        showLongToast(R.string.I18N_COMMON_SET_FAILED);
                }
            }
        }).show();
    }

    /**
     * A decoded value equal to 0xFFFF shows the uninitialized text and leaves the tag unchanged.
     * Otherwise the value is looked up as an option of the named register. When no option matches,
     * the row keeps both its old text and its old tag.
     */
    private void showParamValue(ViewGroup layout, byte[] buffer, String register) {
        int value = ByteUtils.bytesToInt(buffer);
        if (value == 0xFFFF) {
            TextView nameText = (TextView) layout.getChildAt(1);
            nameText.setText(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
        } else {
            SelectOption option = ModbusUtils.findSelectOption(context, register, value);
            if (option != null) {
                layout.setTag(value);
                TextView nameText = (TextView) layout.getChildAt(1);
                nameText.setText(option.getName());
            }
        }
    }

    /**
     * Clearing the queue keeps a posted message from running the read chain after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BuglyLog.e(tag, "onDestroy");
        //取消掉所有runnable和未处理的message
        handler.removeCallbacksAndMessages(null);
    }
}
