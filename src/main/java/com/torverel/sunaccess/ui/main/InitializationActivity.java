/*
 * Reads a device's protection parameters into an embedded parameter list, lets the user write the
 * device date and time, can replay cached one-key values, and then sends a power-on command over
 * Modbus. Reading starts in onPostCreate. The first refresh callback snapshots the menu items and
 * overwrites visible list-type values, and every refresh posts message 0 so the handler reads the
 * device clock. One-key setting walks menuItems by position, with each write's completion moving
 * on to the next position through message SETTING. Power-on needs every visible register
 * configured; it waits three seconds, reads the work status, and then either shows a message or
 * caches the chosen values and finishes with RESULT_OK.
 */
package com.torverel.sunaccess.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.torverel.common.storage.ConfigStore;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.utils.CommandFactory;
import com.torverel.sunaccess.utils.DateUtils;
import com.torverel.sunaccess.utils.ByteUtils;
import com.torverel.sunaccess.utils.ResultNotifier;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.bean.config.ControlType;
import com.torverel.sunaccess.bean.config.MenuCategory;
import com.torverel.sunaccess.bean.config.MenuItem;
import com.torverel.sunaccess.bean.developer.DataType;
import com.torverel.sunaccess.ui.more.config.ParamListFragment;
import com.torverel.sunaccess.widget.PromptDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 初始化保护参数
 * <p/>
 * 启动开关机
 */
public class InitializationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned in initData only when the title matches a category; applyOneKeyItem and
     * handleDeviceStatus read and write the one-key cache keys through it.
     */
    protected ConfigStore configStore;
    private TextView titleView;
    private TextView optionView;
    private ImageView backView;
    private View oneKeySetLayout;
    private Button oneKeySetButton;
    private ViewGroup dateLayout;
    private ViewGroup timeLayout;
    private ParamListFragment paramListFragment;
    /**
     * Stays null until the fragment's first refresh completes, so both power-on and one-key
     * setting check it before using it.
     */
    private List<MenuItem> menuItems;
    /**
     * Every request builds a new client and stores it here, so this field only ever refers to the
     * most recent request.
     */
    private ModbusClient modbusClient;
    /**
     * Keeps the snapshot-and-reset step to the first refresh only, because the refresh callback
     * runs again each time startReading is called, such as after a one-key run.
     */
    private boolean firstLoad = true;
    /**
     * Filled either from the device clock read in handler case 0 or by the date picker, which
     * creates it lazily if no read has succeeded yet.
     */
    private Calendar dateCalendar;
    private Calendar timeCalendar;

    /**
     * The title extra is the key initData uses to look up the MenuCategory. The caller gets
     * RESULT_OK after a successful power-on status, or RESULT_CANCELED after a confirmed back.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, InitializationActivity.class);
        intent.putExtra("INTENT_NAME", "初始化保护参数");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initialization);

        // Order matters: initData and initListeners both use the views and fragment that initViews
        // looks up.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        optionView = (TextView) findViewById(R.id.tv_option);
        backView = (ImageView) findViewById(R.id.iv_back);
        oneKeySetLayout = findViewById(R.id.ll_one_key_set);
        oneKeySetButton = (Button) findViewById(R.id.btn_one_key_set);
        dateLayout = (ViewGroup) findViewById(R.id.ll_set_date);
        ResultNotifier.setItemLabel(context, dateLayout, R.string.I18N_COMMON_SET_DATE);
        // Both rows show the uninitialized placeholder until a clock read or a picker write
        // succeeds.
        ResultNotifier.setItemValue(dateLayout, getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
        timeLayout = (ViewGroup) findViewById(R.id.ll_set_time);
        ResultNotifier.setItemLabel(context, timeLayout, R.string.I18N_COMMON_SET_TIME);
        ResultNotifier.setItemValue(timeLayout, getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
        // The fragment comes from the layout; every later call assumes it was found.
        paramListFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void initData() {
        // If the extra is empty or matches no category, the option button and one-key row are left
        // as the layout declares them and configStore is not assigned.
        String title = getIntent().getStringExtra("INTENT_NAME");
        if (!TextUtils.isEmpty(title)) {
            final MenuCategory category = MenuCategory.getMenuCategoryByName(title);
            if (category != null) {
                titleView.setText(category.getDescription());

                optionView.setVisibility(View.VISIBLE);
                optionView.setText(R.string.I18N_COMMON_TITLE_START_DEVICE);
                //启动设备
                optionView.setTextColor(getResources().getColor(R.color.torverel_orange));

                // The category is handed to the fragment here, before onPostCreate starts reading.
                paramListFragment.setCanScroll(false);
                paramListFragment.setCategory(category);

                configStore = ConfigStore.getInstance(this.context);
                // The one-key row is shown only when a country value was cached by an earlier
                // power-on (see handleDeviceStatus). The -1 default, which a failed read also
                // leaves in place, means nothing is cached.
                int one_key_country = -1;
                try {
                    one_key_country = configStore.getInt("one_key_country", -1);
                } catch (Exception e) {
                }
                if (one_key_country != -1) {
                    oneKeySetLayout.setVisibility(View.VISIBLE);
                } else {
                    oneKeySetLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Reading starts only after onCreate has set the category and the refresh listener, so the
        // first refresh finds the listener already in place.
        paramListFragment.startReading();
    }

    private void initListeners() {
        backView.setOnClickListener(this);
        optionView.setOnClickListener(this);
        oneKeySetButton.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        paramListFragment.setListener(new ParamListFragment.RefreshCallback() {
            @Override
            public void onRefreshDone() {
                // Only the first refresh takes the item list and resets list values. Later
                // refreshes keep whatever values the device returned.
                if (firstLoad) {
                    firstLoad = false;
                    menuItems = paramListFragment.getMenuItems();
                    resetListDefaults();
                }

                // After every refresh the date and time rows are re-read from the device through
                // handler case 0.
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 将列表型参数的值重置为该数据类型的最大值
     */
    private void resetListDefaults() {
        // Covers only visible LIST items that have a register. U16 values become 65535 and U32
        // values become 4294967295, both written as strings and replacing what the first read
        // returned; other data types are left untouched.
        for (int i = 0; i < menuItems.size(); i++) {
            if ((menuItems.get(i).getRegister() != null) && MenuItem.getVisiable(menuItems.get(i)) && menuItems.get(i).getControlType() == ControlType.LIST) {
                if (menuItems.get(i).getRegister().getDataType() == DataType.U16) {
                    menuItems.get(i).getRegister().setValue(65535 + "");
                } else if (menuItems.get(i).getRegister().getDataType() == DataType.U32) {
                    menuItems.get(i).getRegister().setValue(4294967295L + "");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backView.getId()) {
            // The back icon goes through onKeyDown, so it shows the same leave-confirmation dialog
            // as the hardware key.
            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (v.getId() == optionView.getId()) {
            // If any visible register is still unconfigured, checkAllConfigured shows a toast
            // naming the first one and power-on does not start.
            if (menuItems != null && this.checkAllConfigured(menuItems)) {
                powerOn();
            }
        } else if (v.getId() == oneKeySetButton.getId()) {
            // Starts the one-key chain at the first item; applyOneKeyItem disables the button
            // until the chain reaches the end of the list.
            applyOneKeyItem(0);
        } else if (v.getId() == dateLayout.getId()) {
            TimePickerView pickerView = new TimePickerView(this.context, TimePickerView.Type.YEAR_MONTH_DAY);
            pickerView.ʻ(2000, 2099);
            pickerView.ʻ(new Date());
            pickerView.ʻ(false);
            pickerView.ʼ(true);
            pickerView.ʻ(new TimePickerView.a() {
                @Override
                public void ʻ(Date date) {
                    if (dateCalendar == null) {
                        dateCalendar = Calendar.getInstance();
                    }
                    dateCalendar.setTime(date);
                    writeDateTime(dateCalendar, "年");
                }
            });
            pickerView.ʾ();
        } else if (v.getId() == timeLayout.getId()) {
            TimePickerView pickerView = new TimePickerView(this.context, TimePickerView.Type.HOURS_MINS);
            pickerView.ʻ(new Date());
            pickerView.ʻ(false);
            pickerView.ʼ(true);
            pickerView.ʻ(new TimePickerView.a() {
                @Override
                public void ʻ(Date date) {
                    if (timeCalendar == null) {
                        timeCalendar = Calendar.getInstance();
                    }
                    timeCalendar.setTime(date);
                    writeDateTime(timeCalendar, "时");
                }
            });
            pickerView.ʾ();
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // On a back key-down a prompt appears, and only a positive answer sets RESULT_CANCELED and
        // closes the screen.
        if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            PromptDialog promptDialog = new PromptDialog(context, getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_SEARCH_BLUETOOTH_DEVICE),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositive, int which) {
                            if (isPositive) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    });
            promptDialog.show();
        }

        return true;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while resumed is false are dropped, so neither the clock read
            // nor a one-key write is sent then.
            if (!resumed) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    // read date
                    byte[] cmd = CommandFactory.buildReadCommand(context, "年", 6);
                    modbusClient = new ModbusClient(context);
                    modbusClient.send(cmd, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                dateCalendar = DateUtils.parseDateTime(buffer);
                                timeCalendar = DateUtils.parseDateTime(buffer);
                                // 设置设备时间
                                MainApplication.getInstance().setDeviceCalendar(dateCalendar);
                                ((TextView) dateLayout.getChildAt(1)).setText(new SimpleDateFormat("yyyy-MM-dd").format(dateCalendar.getTime()));
                                ((TextView) timeLayout.getChildAt(1)).setText(new SimpleDateFormat("HH:mm").format(timeCalendar.getTime()));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showError(context, getString(R.string.I18N_COMMON_SET_DATE), errorCode);
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                }

                // 写入一键设置参数
                case SETTING: {
                    // msg.obj carries the list position that applyOneKeyItem packed into the
                    // message.
                    final int position = (Integer) msg.obj;
                    final MenuItem item = menuItems.get(position);

                    // 16-bit types take 2 bytes and every other type takes 4. The stored string is
                    // parsed as a float and truncated, so "3.0" becomes 3 and is sent as 2 bytes
                    // for a U16 register.
                    int valueBytes = 4;
                    if (item.getRegister().getDataType() == DataType.U16 || item.getRegister().getDataType() == DataType.S16)
                        valueBytes = 2;
                    try {
                        byte[] values = ByteUtils.toBytes((int) Float.parseFloat(item.getRegister().getValue()), valueBytes);
                        byte[] command = CommandFactory.buildWriteCommand(item.getRegister(), values);
                        modbusClient = new ModbusClient(context);
                        // Success and failure are both ignored here; the chain moves to the next
                        // position only from onFinish.
                        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
                            @Override
                            public void onSuccess(byte[] buffer) {
                            }

                            @Override
                            public void onFailure(int errorCode) {
                            }

                            @Override
                            public void onFinish() {
                                applyOneKeyItem(position + 1);
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                }
            }
        }
    };

    /**
     * Message code for one-key writes, kept distinct from 0, which triggers the clock read.
     */
    private static final int SETTING = 100;


    /**
     * 初始化按钮，一键设置保护参数
     *
     * @param position
     */
    private void applyOneKeyItem(int position) {
        // Each call handles one position and calls itself for the next whenever that item is
        // skipped. For example, with five items where only index 2 has a cached value, 0 and 1 are
        // skipped, 2 is written, its onFinish calls position 3, 3 and 4 are skipped, and position
        // 5 re-enables the button and rereads the list.
        if (menuItems != null) {
            oneKeySetButton.setEnabled(false);

            if (position < menuItems.size()) {
                MenuItem menuItem = menuItems.get(position);
                if (menuItem.getRegister() != null && MenuItem.getVisiable(menuItem)) {
                    Message message = new Message();
                    message.what = SETTING;
                    message.obj = position;
                    // Items are matched by description against four localized names, each tied to
                    // one cache key. A matched item with no cached value, or any other item, is
                    // passed over without writing.
                    if (getString(R.string.国家设置).equals(menuItem.getDescription())) {
                        int value = configStore.getInt("one_key_country", -1);
                        if (value != -1) {
                            menuItem.getRegister().setValue("" + value);
                            handler.sendMessage(message);
                        } else {
                            applyOneKeyItem(position + 1);
                        }
                    } else if (getString(R.string.电网类型).equals(menuItem.getDescription())) {
                        int value = configStore.getInt("one_key_grid_type", -1);
                        if (value != -1) {
                            menuItem.getRegister().setValue("" + value);
                            handler.sendMessage(message);
                        } else {
                            applyOneKeyItem(position + 1);
                        }
                    } else if (getString(R.string.保护级数).equals(menuItem.getDescription())) {
                        int value = configStore.getInt("one_key_series");
                        if (value != -1) {
                            menuItem.getRegister().setValue("" + value);
                            handler.sendMessage(message);
                        } else {
                            applyOneKeyItem(position + 1);
                        }
                    } else if (getString(R.string.电网等级).equals(menuItem.getDescription())) {
                        int value = configStore.getInt("one_key_voltage", -1);
                        if (value != -1) {
                            menuItem.getRegister().setValue("" + value);
                            handler.sendMessage(message);
                        } else {
                            applyOneKeyItem(position + 1);
                        }
                    } else {
                        applyOneKeyItem(position + 1);
                    }
                } else {
                    applyOneKeyItem(position + 1);
                }
            } else {
                oneKeySetButton.setEnabled(true);
                paramListFragment.startReading();
            }
        }
    }

    /**
     * 判断列表型参数是否已设置
     *
     * @param items
     * @return
     */
    private boolean checkAllConfigured(List<MenuItem> items) {
        // Returns false on the first visible item whose register reports unconfigured, after a
        // toast naming it. An empty list, or one with nothing unconfigured, returns true.
        for (MenuItem item : items) {
            if (item.getRegister() != null && MenuItem.getVisiable(item) && item.getRegister().isUnConfigure()) {
                showToast(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED_TOAST, item.getDescription()));
                return false;
            }
        }
        return true;
    }

    /**
     * @title 开机过程
     */
    private void powerOn() {
        // The option button is disabled and the progress dialog cannot be cancelled until the
        // status read finishes or the power-on write fails.
        optionView.setEnabled(false);

        showProgressDialog(R.string.I18N_COMMON_PARAM_SETTING);
        setProgressCancelable(false);

        // Looks up option "1" of the "开/关机" entry and writes its value as 2 bytes with a count of
        // 1.
        SelectOption option = CommandFactory.findOption(context, "开/关机", "1");
        byte[] command = CommandFactory.buildWriteCommand(context, "开/关机", ByteUtils.toBytes(option.getValue(), 2), 1);
        modbusClient = new ModbusClient(context);
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {//启动设备成功
                // After a successful write, the status is read 3000 ms later; the progress dialog
                // stays up until that read finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readDeviceStatus();
                    }
                }, 3000);//3s后查询设备状态
            }

            @Override
            public void onFailure(int errorCode) {//启动设备失败
                // Failure brings back the button and removes the dialog, because no status read
                // will follow to do it.
                optionView.setEnabled(true);
                dismissProgressDialog();
                ResultNotifier.showErrorDialog(context, "", errorCode);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 获取设备状态
     */
    private void readDeviceStatus() {
        byte[] command = CommandFactory.buildReadCommand(context, "设备工作状态");
        modbusClient = new ModbusClient(context);
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The reply is logged as an int before it is handled.
                BuglyLog.e(tag, "readStatus=" + ByteUtils.toInt(buffer));
                handleDeviceStatus(buffer);
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed read passes null, which handleDeviceStatus reports as a read failure.
                handleDeviceStatus(null);
            }

            @Override
            public void onFinish() {
                // Runs after either outcome, so the button and dialog are restored even when the
                // screen then finishes.
                optionView.setEnabled(true);
                dismissProgressDialog();
            }
        });
    }

    /**
     * 处理设备状态
     *
     * @param buffer
     */
    private void handleDeviceStatus(byte[] buffer) {
        // null means the status read failed. A status of 0x1111 shows a message and keeps the
        // screen open; any other status caches the one-key values and finishes.
        if (buffer == null) {
            showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_READ);
        } else {
            int status = ByteUtils.toInt(buffer);//状态值
            if (status == 0x1111) {
                showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_PARAM);

            } else {

                // The cache is filled from the four matched descriptions. Values that do not parse
                // as an integer are not stored, so a later one-key run skips them.
                for (MenuItem menuItem : menuItems) {
                    if (menuItem.getRegister() == null || !MenuItem.getVisiable(menuItem))
                        continue;

                    //缓存一键设置参数
                    if (getString(R.string.国家设置).equals(menuItem.getDescription())) {
                        try {
                            configStore.setInt("one_key_country", Integer.valueOf(menuItem.getRegister().getValue()));//保存用户这次选中的条目为缓存值
                        } catch (NumberFormatException e) {
                        }
                    } else if (getString(R.string.电网类型).equals(menuItem.getDescription())) {
                        try {
                            configStore.setInt("one_key_grid_type", Integer.valueOf(menuItem.getRegister().getValue()));//保存用户这次选中的条目为缓存值
                        } catch (NumberFormatException e) {
                        }
                    } else if (getString(R.string.保护级数).equals(menuItem.getDescription())) {
                        try {
                            configStore.setInt("one_key_series", Integer.valueOf(menuItem.getRegister().getValue()));//保存用户这次选中的条目为缓存值
                        } catch (Exception ignored) {
                        }
                    } else if (getString(R.string.电网等级).equals(menuItem.getDescription())) {
                        try {
                            configStore.setInt("one_key_voltage", Integer.valueOf(menuItem.getRegister().getValue()));//保存用户这次选中的条目为缓存值
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Tells the caller the power-on sequence ended with a status other than 0x1111.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Builds 6 bytes from three 2-byte fields: year, month and day for "年", or hour, minute and
     * second for anything else. Calendar months run 0 to 11, so month field 2 is sent as 3.
     */
    private void writeDateTime(final Calendar calendar, final String dateType) {
         /*
         * 1.转换数据
         */
        byte[] dateData = null;
        byte[] timeData = null;
        byte[] tmpByte2 = null;
        byte[] tmpByte3 = null;
        if ("年".equals(dateType)) {//日期
            dateData = ByteUtils.toBytes(calendar.get(Calendar.YEAR), 2);
            tmpByte2 = ByteUtils.toBytes(calendar.get(Calendar.MONTH) + 1, 2);//0~11 因此+1
            tmpByte3 = ByteUtils.toBytes(calendar.get(Calendar.DATE), 2);
        } else {//时间
            dateData = ByteUtils.toBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
            tmpByte2 = ByteUtils.toBytes(calendar.get(Calendar.MINUTE), 2);
            tmpByte3 = ByteUtils.toBytes(calendar.get(Calendar.SECOND), 2);
        }
        timeData = ByteUtils.concat(dateData, tmpByte2, tmpByte3);//6byte
        /*
         * 2.封装数据
         */
        byte[] command = CommandFactory.buildWriteCommand(context, dateType, timeData, 3);
        modbusClient = new ModbusClient(context);
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The row text changes only after the device confirms the write; the format
                // matches the one used by the clock read.
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                //设置成功后更新界面
                if ("年".equals(dateType)) {//日期
                    ((TextView) dateLayout.getChildAt(1))
                            .setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
                } else {//时间
                    ((TextView) timeLayout.getChildAt(1))
                            .setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                // The dialog shown after send is dismissed here whatever the outcome.
                dismissProgressDialog();

            }
        });
        // Shown after send is called and dismissed in onFinish.
        showProgressDialog(getString(R.string.I18N_COMMON_PARAM_SETTING));
    }
}
