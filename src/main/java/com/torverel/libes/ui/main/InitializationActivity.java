/*
 * Screen that reads a device's parameter category, checks that every visible parameter is
 * configured, and then powers the device on and syncs its clock over an AES128 Modbus client.
 * onCreate binds views, loads the category named in the intent and registers listeners, and
 * onPostCreate starts the first read. The first read's items feed both the one-key chain, which
 * writes saved choices through the handler one item at a time, and the start action. The start
 * action goes from the power-on write to a delayed status read, then to the time sync, and ends
 * with RESULT_OK. Clicks pass through FastClickFilterAspect before dispatchClick routes them.
 */
package com.torverel.libes.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.ui.config.ParamListFragment;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.Calendar;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 初始化参数界面
 */
public class InitializationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Doubles as the start-device action; it is disabled while the power-on sequence runs and
     * re-enabled when the write fails or the status read finishes.
     */
    private TextView optionView;
    private TextView titleView;
    private ImageView backView;
    /**
     * Starts the one-key write chain; runOneKeyStep disables it on every step until the index
     * passes the end of the list.
     */
    private Button oneKeyButton;
    private View oneKeyLayout;

    private ParamListFragment paramListFragment;
    /**
     * Null until the first read finishes; both click paths that use it check for null first.
     */
    private List<MenuItem> menuItems;
    /**
     * Replaced with a new client for every command sent, so only the most recent client is held.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Lets applyMaxDefaults run after the first read only, so later reads, such as the one after a
     * one-key run, do not reset values.
     */
    private boolean firstLoad = true;

    // AspectJ 织入的 onClick 连接点
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        // Runs once at class load, so the static join point exists before any onClick.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("InitializationActivity.java", InitializationActivity.class);
        // Describes onClick(View) as a method-execution join point; onClick pairs this static part
        // with the target and view for each click.
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.main.InitializationActivity",
                        "android.view.View", "view", "", "void"), 186);
    }

    /**
     * Opens the screen for a result with the category name that loadCategory resolves; the caller
     * gets RESULT_OK after the time sync and RESULT_CANCELED after a confirmed back.
     */
    public static void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, InitializationActivity.class);
        intent.putExtra("INTENT_NAME", "I18N_COMMON_PROTECT_PARAM_INIT");
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_initialization);

        // Views must be bound before loadCategory writes to them, and the read-finish listener
        // must be registered before onPostCreate starts the first read.
        initViews();
        loadCategory();
        bindListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        optionView = (TextView) findViewById(R.id.tv_option);
        backView = (ImageView) findViewById(R.id.iv_back);
        oneKeyLayout = findViewById(R.id.ll_one_key_set);
        oneKeyButton = (Button) findViewById(R.id.btn_one_key_set);

        paramListFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void loadCategory() {
        String name = getIntent().getStringExtra("INTENT_NAME");
        // A missing or empty name, or a name with no matching category, returns before the title,
        // the fragment's category and settings are set.
        if (TextUtils.isEmpty(name)) return;
        MenuCategory category = MenuCategory.getMenuCategoryByName(name);
        if (category == null) return;

        titleView.setText(category.getDescription());
        optionView.setVisibility(View.VISIBLE);
        optionView.setText(R.string.I18N_COMMON_TITLE_START_DEVICE);
        optionView.setTextColor(getResources().getColor(R.color.brand_color));
        paramListFragment.setScrollEnabled(false);
        paramListFragment.setCategory(category);
        // settings is assigned only on this path, and runOneKeyStep reads it, so the one-key chain
        // depends on a category having been found.
        settings = AppPreferences.getInstance(context);
        try {
            settings.getInt("one_key_country", -1);
        } catch (Exception e) {
        }
        oneKeyLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reading starts here, after onCreate has set the category and registered the read-finish
        // listener.
        paramListFragment.startReading();
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        optionView.setOnClickListener(this);
        oneKeyButton.setOnClickListener(this);

        paramListFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                if (firstLoad) {
                    firstLoad = false;
                    // Captures the item list once; the start check and the one-key chain both work
                    // on this list.
                    menuItems = paramListFragment.getMenuItems();
                    applyMaxDefaults();
                }
            }
        });
    }

    /**
     * 将可见的列表参数寄存器值置为其类型的最大值
     */
    private void applyMaxDefaults() {
        // Only visible LIST items that have a register are changed: U16 registers get 65535 (2^16
        // − 1) and U32 registers get 4294967295 (2^32 − 1), the largest unsigned value of each
        // width; other data types keep their values.
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getRegister() != null) {
                if (MenuItem.getVisiable(menuItems.get(i))) {
                    if (menuItems.get(i).getControlType() == ControlType.LIST) {
                        if (menuItems.get(i).getRegister().getDataType() == DataType.U16) {
                            menuItems.get(i).getRegister().setValue("65535");
                        } else if (menuItems.get(i).getRegister().getDataType() == DataType.U32) {
                            menuItems.get(i).getRegister().setValue("4294967295");
                        }
                    }
                }
            }
        }
    }

    protected AppPreferences settings;

    static final void dispatchClick(InitializationActivity activity, View view, JoinPoint joinPoint) {
        // Static, so the closure can call it with the activity passed in; the view is matched by
        // id against the three bound views, and any other view does nothing.
        if (view.getId() == activity.backView.getId()) {
            // The back arrow goes through the same confirmation dialog as the hardware back key.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (view.getId() == activity.optionView.getId()) {
            // Power-on needs the first read to have finished and every visible register to be
            // configured; otherwise checkAllConfigured has already shown a toast naming the first
            // missing item.
            if (activity.menuItems != null && activity.checkAllConfigured(activity.menuItems)) {
                activity.sendPowerToggle();
            }
        } else if (view.getId() == activity.oneKeyButton.getId()) {
            // The chain starts at the first item; every later step is requested by the chain
            // itself.
            activity.runOneKeyStep(0);
        }
    }

    @Override
    public void onClick(View view) {
        // Each click gets its own join point, built from the static part with this activity as
        // target and the view as argument.
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, view);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        // The order activity, view, join point must match the casts in ClickClosure.run.
        Object[] state = {this, view, joinPoint};
        // The aspect receives the linked closure; dispatchClick runs only when the aspect invokes
        // that closure.
        aspect.filterFastClick(new ClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns true, so no key reaches the base class; only a back key-down shows the
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new PromptDialog(
                    context,
                    ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_SEARCH_BLUETOOTH_DEVICE),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositiveBtn, int which) {
                            // Only the positive button cancels and closes the screen; the other
                            // button leaves it open.
                            if (isPositiveBtn) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    }).show();
        }
        return true;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The next step is only requested from onFinish, so a message dropped here because the
            // activity is not resumed stops the chain.
            if (!isResumed) return;
            if (msg.what == 100) {
                final int index = (int) msg.obj;
                MenuItem menuItem = menuItems.get(index);
                // Width follows the data type: U16 and S16 write 2 bytes, and every other type
                // writes 4.
                int bytesLen = 4;
                if (menuItem.getRegister().getDataType() == DataType.U16 || menuItem.getRegister().getDataType() == DataType.S16) {
                    bytesLen = 2;
                }
                try {
                    // The stored value is parsed as a float and truncated to int, so "65535"
                    // becomes 65535 and "12.7" becomes 12 before it is converted to bytes.
                    float value = Float.parseFloat(menuItem.getRegister().getValue());
                    byte[] payload = ByteUtils.longToBytes((int) value, bytesLen);
                    byte[] cmd = ModbusUtils.buildRegisterWriteFrame(menuItem.getRegister(), payload);
                    modbusClient = new AES128ModbusClient(context);
                    modbusClient.sendCommand(cmd, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] result) {
                        }

                        @Override
                        public void onFailure(int code) {
                        }

                        @Override
                        public void onFinish() {
                            // The next item is requested whether the write succeeded or failed.
                            runOneKeyStep(index + 1);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Walks the item list one index at a time. Items that are hidden, lack a register, match none
     * of the four descriptions or have no saved choice (-1) recurse straight to the next index. A
     * matched item gets its saved value and is written through the handler, whose onFinish resumes
     * at index + 1. Example with [country saved as 3, other item, grid type unsaved]: index 0
     * writes "3", then after its onFinish index 1 and index 2 are skipped, and index 3 ends the
     * chain.
     */
    private void runOneKeyStep(final int index) {
        if (menuItems == null) return;
        oneKeyButton.setEnabled(false);
        if (index < menuItems.size()) {
            MenuItem menuItem = menuItems.get(index);
            if (menuItem.getRegister() != null && MenuItem.getVisiable(menuItem)) {
                Message msg = new Message();
                msg.what = 100;
                msg.obj = index;
                // Items are recognized by comparing their description with localized strings, and
                // each branch reads the preference key holding that item's saved one-key choice.
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_SELECT_COUNTRIE).equals(menuItem.getDescription())) {
                    int value = settings.getInt("one_key_country", -1);
                    if (value != -1) {
                        menuItem.getRegister().setValue(value + "");
                        handler.sendMessage(msg);
                    } else {
                        runOneKeyStep(index + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_GRID_TYPE).equals(menuItem.getDescription())) {
                    int value = settings.getInt("one_key_grid_type", -1);
                    if (value != -1) {
                        menuItem.getRegister().setValue(value + "");
                        handler.sendMessage(msg);
                    } else {
                        runOneKeyStep(index + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECTION_SERIES).equals(menuItem.getDescription())) {
                    int value = settings.getInt("one_key_series");
                    if (value != -1) {
                        menuItem.getRegister().setValue(value + "");
                        handler.sendMessage(msg);
                    } else {
                        runOneKeyStep(index + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECT_PARAM_RATED).equals(menuItem.getDescription())) {
                    int value = settings.getInt("one_key_voltage", -1);
                    if (value != -1) {
                        menuItem.getRegister().setValue(value + "");
                        handler.sendMessage(msg);
                    } else {
                        runOneKeyStep(index + 1);
                    }
                } else {
                    runOneKeyStep(index + 1);
                }
            } else {
                runOneKeyStep(index + 1);
            }
        } else {
            // The chain is complete: re-enable the button and read again to refresh the list from
            // the device; firstLoad is already false, so the defaults are not reapplied.
            oneKeyButton.setEnabled(true);
            paramListFragment.startReading();
        }
    }

    /**
     * 检查所有可见参数都已被设置
     *
     * @param menuItems the config items
     * @return true if all parameters is configured
     */
    private boolean checkAllConfigured(List<MenuItem> menuItems) {
        // Returns false at the first visible register reported as unconfigured, after showing a
        // toast with its description; items without a register are skipped, and an empty list
        // gives true.
        boolean isReady = true;
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getRegister() != null) {
                if (MenuItem.getVisiable(menuItem) && menuItem.getRegister().isUnConfigure()) {
                    isReady = false;
                    showLongToast(ResourceStrings
                            .getFormattedById(R.string.I18N_COMMON_PARAM_UNINITIALIZED_TOAST, menuItem.getDescription()));
                    break;
                }
            }
        }
        return isReady;
    }

    /**
     * 发送开机指令
     */
    private void sendPowerToggle() {
        // The option view stays disabled and the progress dialog stays non-cancelable until the
        // power-on write fails or the status read finishes.
        optionView.setEnabled(false);
        showProgressDialog(R.string.I18N_COMMON_PARAM_SETTING);
        this.setProgressDialogCancelable(false);
        SelectOption option = ModbusUtils.findSelectOptionByDesc(context, "储能/开机/关机/热备", "1");
        // The payload is the option's value in 2 bytes, sent as a single register.
        byte[] payload = ByteUtils.longToBytes(option.getValue(), 2);
        byte[] bytes = ModbusUtils.buildOperationWriteFrame(context, "储能/开机/关机/热备", payload, 1);
        modbusClient = new AES128ModbusClient(context);

        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] result) {
                // The status is read 3000 ms after a successful write, with the dialog still
                // shown; a posted Runnable bypasses handleMessage, so the isResumed check does not
                // apply to it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readDeviceStatus();
                    }
                }, 3000);

            }

            @Override
            public void onFailure(int code) {
                // onFinish does nothing here, so the failure path restores the UI itself.
                optionView.setEnabled(true);
                dismissProgressDialog();
                SettingUtils.showSetFailure(context, "", code);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void readDeviceStatus() {
        // 读取指令
        byte[] cmd = ModbusUtils.buildOperationReadFrame(context, "储能/设备状态");
        modbusClient = new AES128ModbusClient(context);
        modbusClient.sendCommand(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] result) {
                BuglyLog.e(tag, "readStatus=" + ByteUtils.bytesToInt(result));
                handleStatus(result);
            }

            @Override
            public void onFailure(int code) {
                // A failed read is passed on as a null status.
                handleStatus(null);
            }

            @Override
            public void onFinish() {
                // Restores the option view and closes the dialog opened in sendPowerToggle.
                optionView.setEnabled(true);
                dismissProgressDialog();
            }
        });
    }

    private void handleStatus(byte[] bytes) {
        // Null means the read failed, and status 0x1111 (4369) stops with a toast; any other
        // status goes on to the time sync.
        if (bytes == null) {
            showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_READ);
        } else if (ByteUtils.bytesToInt(bytes) == 0x1111) {
            showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_PARAM);
        } else {
            syncDeviceTime();
        }
    }

    private void syncDeviceTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        byte[] year = ByteUtils.longToBytes(calendar.get(Calendar.YEAR), 2);
        // Calendar.MONTH counts from 0, so January is sent as 1.
        byte[] month = ByteUtils.longToBytes(calendar.get(Calendar.MONTH) + 1, 2);
        byte[] day = ByteUtils.longToBytes(calendar.get(Calendar.DAY_OF_MONTH), 2);
        byte[] hour = ByteUtils.longToBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
        byte[] minute = ByteUtils.longToBytes(calendar.get(Calendar.MINUTE), 2);
        byte[] second = ByteUtils.longToBytes(calendar.get(Calendar.SECOND), 2);

        // Six 2-byte fields make a 12-byte payload, and the register count of 6 matches the six
        // fields.
        byte[] payload = ByteUtils.concatAll(year, month, day, hour, minute, second);
        byte[] cmd = ModbusUtils.buildOperationWriteFrame(context, "储能/年", payload, 6);
        modbusClient = new AES128ModbusClient(context);
        modbusClient.sendCommand(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] result) {
            }

            @Override
            public void onFailure(int code) {
                // A failed time sync only shows a warning, and onFinish still closes the screen.
                showLongToast(R.string.I18N_COMMON_AUTOMATIC_TIMING_FAILED_TIPS);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                // RESULT_OK is set even when the time write failed.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
