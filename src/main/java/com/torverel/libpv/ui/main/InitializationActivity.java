/*
 * Screen for the one parameter category named in the start intent; ParamListFragment reads and
 * lists its registers from the device. The first finished read captures the items into menuItems
 * and sets unset list-type registers to all-ones values in memory. The one-key button replays
 * saved values one register at a time through writeHandler. The right title button checks that
 * every visible register is configured, sends a power command, waits three seconds and reads the
 * device status. On a usable status it saves four values to preferences for later one-key use,
 * writes the phone's clock and finishes with RESULT_OK. Each command builds a new
 * AES128ModbusClient into modbusClient, and menuItems stays null until the first read ends, which
 * turns both buttons into no-ops before then.
 */
package com.torverel.libpv.ui.main;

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
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.Calendar;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 初始化设置.
 */

public class InitializationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Layout-declared fragment that reads and shows the category's registers; its read-finish
     * callback is the only source of menuItems.
     */
    private ParamListFragment paramListFragment;
    private NavigationBar navigationBar;

    /**
     * Disabled for the whole writeItem chain, including skipped items, and enabled again at the
     * end of the list or when writeHandler drops a message.
     */
    private Button oneKeySetButton;
    /**
     * Visible only when a country value was saved by an earlier successful start, because only
     * then is there something to replay.
     */
    private View oneKeySetLayout;

    /**
     * True until the first read completes, so later reads such as the one after a one-key write
     * neither replace menuItems nor reset registers.
     */
    private boolean initialLoad = true;

    //所有寄存器
    private List<MenuItem> menuItems;
    /**
     * Replaced by a new client for every command; only the latest one is held.
     */
    private AES128ModbusClient modbusClient;

    /**
     * Assigned only in setupTitle once the category name resolves; writeItem reads and
     * applyDeviceStatus writes the one_key_* ints through it.
     */
    protected AppPreferences preferences;

    /**
     * Passes the category key that setupTitle resolves; the caller gets RESULT_OK after the clock
     * write and RESULT_CANCELED when the user confirms leaving.
     */
    public static void start(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, InitializationActivity.class);
        starter.putExtra("INTENT_NAME", "I18N_COMMON_PROTECT_PARAM_INIT");
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.libpv_activity_initialization);

        // Views must be bound before setupTitle and setupListeners, which both use the fields.
        bindViews();
        setupTitle();
        setupListeners();
    }

    private void bindViews() {
        navigationBar = findViewById(R.id.navigation_title);
        oneKeySetLayout = findViewById(R.id.ll_one_key_set);
        oneKeySetButton = findViewById(R.id.btn_one_key_set);
        paramListFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void setupTitle() {
        // An empty name or unknown category returns early, leaving the default title, no category
        // on the fragment, preferences unassigned and the one-key layout as inflated.
        String categoryName = getIntent().getStringExtra("INTENT_NAME");
        if (TextUtils.isEmpty(categoryName)) {
            return;
        }
        MenuCategory category = MenuCategory.getMenuCategoryByName(categoryName);
        if (category == null) {
            return;
        }
        navigationBar.setText(NavigationBar.Position.CENTER, category.getDescription());
        navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
        navigationBar.setText(NavigationBar.Position.RIGHT, getString(R.string.I18N_COMMON_TITLE_START_DEVICE));
        navigationBar.setTextColor(NavigationBar.Position.RIGHT, getResources().getColor(R.color.brand_color));
        // The category must be set here, before onPostCreate starts the read.
        paramListFragment.setScrollEnabled(false);
        paramListFragment.setCategory(category);
        preferences = AppPreferences.getInstance(context);
        // -1 stands for no saved country; the try keeps -1 if the read throws.
        int country = -1;
        try {
            country = preferences.getInt("one_key_country", -1);
        } catch (Exception e) {
        }
        if (country != -1) {
            oneKeySetLayout.setVisibility(View.VISIBLE);
        } else {
            oneKeySetLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set the category; the first completion of this read fires
        // onReadFinish.
        paramListFragment.startReading();//自动读取数据
    }

    private void setupListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    // The left button reuses onKeyDown, so it shows the same confirm dialog as the
                    // hardware back key.
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else if (position == NavigationBar.Position.RIGHT) {
                    // Before the first read finishes nothing happens; otherwise isAllConfigured
                    // has already toasted the first unconfigured item when it returns false.
                    if (menuItems != null && isAllConfigured(menuItems)) {
                        startDevice();
                    }
                }
            }
        }, NavigationBar.Position.LEFT, NavigationBar.Position.RIGHT);

        oneKeySetButton.setOnClickListener(this);

        paramListFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                // Only the first read captures items, so values read back after a one-key write
                // are kept as the device reports them.
                if (initialLoad) {
                    initialLoad = false;
                    menuItems = paramListFragment.getMenuItems();
                    resetUnsetRegisters();
                }
            }
        });
    }

    /**
     * Sets every visible LIST item's register, and every register among any item's refs, to its
     * width's all-ones value: U16 gets 65535 (0xFFFF) and U32 gets 4294967295 (0xFFFFFFFF), which
     * is -1 in two's complement. Other data types keep the value read. Only in-memory values
     * change; nothing is sent to the device.
     */
    private void resetUnsetRegisters() {
        for (int i = 0; i < menuItems.size(); i++) {
            //部分需要初始化为-1
            if (menuItems.get(i).getRegister() != null && MenuItem.getVisiable(menuItems.get(i))) {
                if (menuItems.get(i).getControlType() == ControlType.LIST) {
                    if (menuItems.get(i).getRegister().getDataType() == DataType.U16) {
                        menuItems.get(i).getRegister().setValue("65535");
                    } else if (menuItems.get(i).getRegister().getDataType() == DataType.U32) {
                        menuItems.get(i).getRegister().setValue("4294967295");
                    }
                }
            }
            // Refs are reset whatever their control type or visibility, and each ref's register is
            // dereferenced without a null check, so refs are expected to carry one.
            if (menuItems.get(i).getRefs() != null && menuItems.get(i).getRefs().size() > 0) {
                for (int j = 0; j < menuItems.get(i).getRefs().size(); j++) {
                    if (menuItems.get(i).getRefs().get(j).getRegister().getDataType() == DataType.U16) {
                        menuItems.get(i).getRefs().get(j).getRegister().setValue("65535");
                    } else if (menuItems.get(i).getRefs().get(j).getRegister().getDataType() == DataType.U32) {
                        menuItems.get(i).getRefs().get(j).getRegister().setValue("4294967295");
                    }
                }
            }
        }
    }


    /**
     * Built once by initJoinPoints from the static initializer and reused for every onClick.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        // Runs when the class loads, so onClickJoinPoint is set before any click.
        initJoinPoints();
    }

    /**
     * Click body that ClickClosure runs once FastClickFilterAspect lets a click through; only the
     * one-key button reacts, starting the write chain at index 0.
     */
    static final void handleOneKeyClick(InitializationActivity objectClick, View view, JoinPoint joinPoint) {
        if (view.getId() == objectClick.oneKeySetButton.getId()) {
            objectClick.writeItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        // The array order must match what ClickClosure.run reads: index 0 the activity, 1 the
        // view, 2 the join point.
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
        ClickClosure linkClosureAndJoinPoint = new ClickClosure(new Object[]{this, v, joinPoint});
        // The body runs only if filterRunSystemClick invokes the linked closure, so a filtered
        // click does nothing.
        FastClickFilterAspect.getInstance().filterRunSystemClick(linkClosureAndJoinPoint.linkClosureAndJoinPoint(69648));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key returns true, so no key reaches the base class; back only opens the dialog,
        // and the screen closes with RESULT_CANCELED only on confirm.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            final PromptDialog promptDialog = new PromptDialog(context,
                    ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_SEARCH_BLUETOOTH_DEVICE),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isEnter, int which) {
                            if (isEnter) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    });
            promptDialog.show();
        }
        return true;
    }


    /**
     * Walks menuItems from index i and writes the saved one-key value into each matching item's
     * register. Items are matched by their localized description. Skipped items recurse straight
     * to i + 1. Written items continue from the write callback, so only one write is in flight at
     * a time. The button stays disabled until the index passes the end, and then a fresh read
     * shows the device values, or until a write is dropped while the screen is away.
     */
    private void writeItem(final int i) {
        // Null until the first read ends, so an early click returns here and leaves the button
        // enabled.
        if (menuItems == null) {
            return;
        }
        oneKeySetButton.setEnabled(false);
        if (i < menuItems.size()) {
            MenuItem item = menuItems.get(i);
            if (item.getRegister() != null && MenuItem.getVisiable(item)) {
                //写
                final Message message = new Message();
                message.what = 100;
                message.obj = i;
                // Items are matched by their localized description and mapped to one preferences
                // key each; -1 means nothing saved and the item is skipped. Example: saved country
                // 5 sets the register value to "5", sends the message, and the chain waits until
                // the write's onFinish calls writeItem(index + 1).
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_SELECT_COUNTRIE).equals(item.getDescription())) {
                    int countryId = preferences.getInt("one_key_country", -1);
                    if (countryId != -1) {
                        item.getRegister().setValue(countryId + "");
                        writeHandler.sendMessage(message);
                    } else {
                        writeItem(i + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_GRID_TYPE).equals(item.getDescription())) {
                    int gridType = preferences.getInt("one_key_grid_type", -1);
                    if (gridType != -1) {
                        item.getRegister().setValue(gridType + "");
                        writeHandler.sendMessage(message);
                    } else {
                        writeItem(i + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECTION_SERIES).equals(item.getDescription())) {
                    int series = preferences.getInt("one_key_series", -1);
                    if (series != -1) {
                        item.getRegister().setValue(series + "");
                        writeHandler.sendMessage(message);
                    } else {
                        writeItem(i + 1);
                    }
                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECT_PARAM_RATED).equals(item.getDescription())) {
                    int voltage = preferences.getInt("one_key_voltage", -1);
                    if (voltage != -1) {
                        item.getRegister().setValue(voltage + "");
                        writeHandler.sendMessage(message);
                    } else {
                        writeItem(i + 1);
                    }
                } else {
                    // Visible items with other descriptions are not written.
                    writeItem(i + 1);
                }
            } else {
                //地址为空则跳过
                writeItem(i + 1);
            }
        } else {
            //写完毕
            oneKeySetButton.setEnabled(true);
            // Because initialLoad is already false, this read shows device values without
            // resetting registers or replacing menuItems.
            paramListFragment.startReading();
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main looper; startDevice also uses it for its three-second delay.
     */
    @SuppressLint("HandlerLeak")
    private Handler writeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is not resumed are dropped, and the button
            // is freed for another try.
            if (!isResumed) {
                // The chain stops here; the next button press starts again at index 0.
                oneKeySetButton.setEnabled(true);
                return;
            }
            if (msg.what == 100) {
                final int index = (int) msg.obj;
                final MenuItem item = menuItems.get(index);
                // 16-bit types use 2 bytes and every other type 4.
                int size = item.getRegister().getDataType() == DataType.U16 ||
                        item.getRegister().getDataType() == DataType.S16 ? 2 : 4;
                try {
                    // The value is parsed as a float and truncated toward zero, so "12.7" is sent
                    // as 12 and "65535" as 65535 in 2 bytes for U16.
                    byte[] data = ByteUtils.longToBytes((int) Float.parseFloat(item.getRegister().getValue()), size);
                    byte[] buf = ModbusUtils.buildRegisterWriteFrame(
                            item.getRegister(), data);
                    modbusClient = new AES128ModbusClient(context);
                    // The next item starts only from onFinish, whether the write succeeded or
                    // failed, keeping one write in flight.
                    modbusClient.sendCommand(buf, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buf) {
                        }

                        @Override
                        public void onFailure(int errCode) {
                        }

                        @Override
                        public void onFinish() {
                            writeItem(index + 1);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Returns false at the first visible register reporting isUnConfigure, after toasting its
     * description; an empty list returns true.
     */
    private boolean isAllConfigured(List<MenuItem> items) {
        for (MenuItem item : items) {
            if (item.getRegister() != null && MenuItem.getVisiable(item)) {
                if (item.getRegister().isUnConfigure()) {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_PARAM_UNINITIALIZED_TOAST, item.getDescription()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 启动设备
     */
    private void startDevice() {
        // Dialog and disabled right button stay until the command fails or readDeviceStatus
        // finishes, so start cannot be sent twice.
        showProgressDialog(R.string.I18N_COMMON_PARAM_SETTING);
        setProgressDialogCancelable(false);
        navigationBar.setEnabled(NavigationBar.Position.RIGHT, false);

        // The found option's value is packed into 2 bytes for the write frame of this operation.
        SelectOption option = ModbusUtils.findSelectOptionByDesc(context, "开/关机", "1");
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, "开/关机",
                ByteUtils.longToBytes(option.getValue(), 2), 1);
        modbusClient = new AES128ModbusClient(context);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buf) {
                // After a successful command the status is read 3000 ms later; the dialog stays up
                // through the wait because onFinish does nothing.
                writeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readDeviceStatus();
                    }
                }, 3000);
            }

            @Override
            public void onFailure(int errCode) {
                // A failed command ends the flow at once, freeing the button and dialog before
                // showing the error.
                navigationBar.setEnabled(NavigationBar.Position.RIGHT, true);
                dismissProgressDialog();
                SettingUtils.showSetFailure(context, "", errCode);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void readDeviceStatus() {
        // Success and failure both go through applyDeviceStatus, and onFinish restores the button
        // and dialog either way.
        byte[] data = ModbusUtils.buildOperationReadFrame(context, "设备工作状态");
        modbusClient = new AES128ModbusClient(context);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buf) {
                BuglyLog.e(tag, "readStatus=" + ByteUtils.bytesToInt(buf));
                applyDeviceStatus(buf);
            }

            @Override
            public void onFailure(int errCode) {
                applyDeviceStatus(null);
            }

            @Override
            public void onFinish() {
                navigationBar.setEnabled(NavigationBar.Position.RIGHT, true);
                dismissProgressDialog();
            }
        });
    }

    /**
     * A null buffer means the read failed and only a toast is shown; status 0x1111 also only
     * toasts. Any other status saves the current values of the four one-key items and then writes
     * the clock. Values that Integer.valueOf cannot parse are skipped, for example "4294967295"
     * left by resetUnsetRegisters or "12.5", so an earlier saved value stays.
     */
    private void applyDeviceStatus(byte[] buf) {
        if (buf == null) {
            showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_READ);
        } else {
            if (ByteUtils.bytesToInt(buf) == 0x1111) {
                showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_PARAM);
            } else {
                for (MenuItem item : menuItems) {
                    if (item.getRegister() != null && MenuItem.getVisiable(item)) {
                        if (ResourceStrings.getStringById(R.string.I18N_COMMON_SELECT_COUNTRIE).equals(item.getDescription())) {
                            try {
                                preferences.putInt("one_key_country",
                                        Integer.valueOf(item.getRegister().getValue()));
                            } catch (NumberFormatException nfe) {
                            }
                        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_GRID_TYPE).equals(item.getDescription())) {
                            try {
                                preferences.putInt("one_key_grid_type",
                                        Integer.valueOf(item.getRegister().getValue()));
                            } catch (NumberFormatException nfe) {
                            }
                        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECTION_SERIES).equals(item.getDescription())) {
                            try {
                                preferences.putInt("one_key_series",
                                        Integer.valueOf(item.getRegister().getValue()));
                            } catch (Exception nfe) {
                            }
                        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_PROTECT_PARAM_RATED).equals(item.getDescription())) {
                            try {
                                preferences.putInt("one_key_voltage",
                                        Integer.valueOf(item.getRegister().getValue()));
                            } catch (Exception nfe) {
                            }
                        }
                    }
                }
                // The clock write's onFinish is what closes the screen with RESULT_OK.
                writeCurrentTime();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends six 2-byte fields, year, month, day, 24-hour hour, minute and second, as one 12-byte
     * block starting at the operation "年" with count 6. Calendar months count from 0, so January
     * is sent as 1.
     */
    private void writeCurrentTime() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        byte[] year = ByteUtils.longToBytes(calendar.get(Calendar.YEAR), 2);
        byte[] month = ByteUtils.longToBytes(calendar.get(Calendar.MONTH) + 1, 2);
        byte[] day = ByteUtils.longToBytes(calendar.get(Calendar.DAY_OF_MONTH), 2);
        byte[] hour = ByteUtils.longToBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
        byte[] minute = ByteUtils.longToBytes(calendar.get(Calendar.MINUTE), 2);
        byte[] second = ByteUtils.longToBytes(calendar.get(Calendar.SECOND), 2);
        byte[] data = ByteUtils.concatAll(year, month, day, hour, minute, second);
        byte[] buf = ModbusUtils.buildOperationWriteFrame(context, "年", data, 6);
        modbusClient = new AES128ModbusClient(context);
        modbusClient.sendCommand(buf, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buf) {

            }

            @Override
            public void onFailure(int errCode) {
                // A failed clock write only warns; onFinish still returns RESULT_OK because the
                // device has already been started.
                showLongToast(R.string.I18N_COMMON_AUTOMATIC_TIMING_FAILED_TIPS);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Describes the public onClick(View) execution for Factory; called once from the static
     * initializer.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("InitializationActivity.java", InitializationActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.main.InitializationActivity", "android.view.View", "view", "", "void"), 206);
    }
}
