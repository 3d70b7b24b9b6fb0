/*
 * Shows and edits an inverter's system parameters over a Bluetooth Modbus link. On create, and on
 * each pull-to-refresh, messageHandler runs a chain of reads: date/time, generation compensation,
 * control mode, model, serial number and two or three firmware versions. Each read's callback
 * posts the next step code. Clicks open pickers, dialogs or confirmation prompts that write
 * registers through sendDateTime, sendCommand or sendParam. userLevel, read once in initData,
 * decides which rows are visible, which firmware keys are read, whether a third firmware read
 * runs, and whether version strings are shortened.
 */
package com.torverel.sunaccess.ui.more;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.common.util.ConfigStore;
import com.torverel.common.util.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.util.ResultNotifier;
import com.torverel.sunaccess.util.ValueFormatter;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.Operation;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.ui.main.ScanQRCodeActivity;
import com.torverel.sunaccess.widget.EditSnDialog;
import com.torverel.sunaccess.widget.PromptDialog;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 系统参数界面
 */
public class SystemParamActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to ScanQRCodeActivity; onActivityResult uses them to tell a
     * serial-number scan from a model scan.
     */
    private static int SN_SCAN_REQUEST_CODE = 104;
    private static int TYPE_SCAN_REQUEST_CODE = 105;
    private VerticalSwipeRefreshLayout swipeRefresh;
    private TextView titleText;
    private ImageView backIcon;
    private ImageView optionIcon;
    private ViewGroup setDateLayout;
    private ViewGroup setTimeLayout;
    private ViewGroup setCompensateLayout;
    private ViewGroup controlModelLayout;
    private TextView deviceTypeText;
    private TextView deviceSnText;
    private TextView deviceRomText;
    private TextView restoreText;
    private TextView resetText;
    private TextView restartText;
    /**
     * Start as the phone's current time in initData. Step 10 replaces both with calendars parsed
     * from the device reply, and the pickers overwrite them with the user's choice before writing.
     */
    private Calendar dateCalendar;
    private Calendar timeCalendar;

    /**
     * Register metadata for the compensation value, used to format the read buffer and append its
     * unit; initData ensures it is never null.
     */
    private Operation compensateOperation;
    /**
     * Register keys for the firmware reads in steps 50, 60 and 70, chosen in initData by
     * userLevel. The third is only assigned when userLevel > 3, which is also the only case in
     * which step 70 runs.
     */
    private String firmwareCmdFirst;
    private String firmwareCmdSecond;
    private String firmwareCmdThird;
    private ImageView resetIcon;
    private ImageView controlModelIcon;
    private ModbusClient modbusClient;
    private String logTag = getClass().getSimpleName();
    /**
     * Loaded from ConfigStore under "user_level"; thresholds are >= 3 for the extra rows and > 3
     * for the third firmware read and shortened version strings.
     */
    private int userLevel;
    private TextView editTypeText;
    private TextView editSnText;
    MainApplication mainApplication = MainApplication.getInstance();

    /**
     * Built across steps 50, 60 and 70: step 50 resets it to ":", and each later step appends a
     * version before showing it in deviceRomText.
     */
    private String firmwareVersionText = "";
    /**
     * Counts automatic resends in sendParam; reset to 0 each time the user confirms the edit
     * dialog.
     */
    private int retryCount = 0;
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each step first checks the activity is resumed and the BLE link is up; otherwise it
            // clears the refresh spinner and ends the chain at that step.
            if (!resumed) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            if (!mainApplication.getBleManager().isConnected()) {
                swipeRefresh.setRefreshing(false);
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            switch (msg.what) {
                case 0:
                    // Step 0 only turns on the spinner and hands off to step 10; onClick checks
                    // this spinner to reject edits while reading.
                    swipeRefresh.setRefreshing(true);
                    this.sendEmptyMessage(10);
                    break;
                case 10:
                    // Reads 6 registers starting at the "年" key; both calendars are parsed from
                    // the same reply, so the date and time rows show one device timestamp.
                    byte[] bufferDate = CommandFactory.buildReadCommandWithLength(context, "年", 6);
                    modbusClient.send(bufferDate, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                dateCalendar = DateUtils.parseCalendar(buffer);
                                timeCalendar = DateUtils.parseCalendar(buffer);
                                // Publishes the device clock to the application so other screens
                                // can use the value read here.
                                mainApplication.setDeviceCalendar(dateCalendar);
                                ((TextView) setDateLayout.getChildAt(1)).setText(new SimpleDateFormat("yyyy-MM-dd")
                                        .format(dateCalendar.getTime()));
                                ((TextView) setTimeLayout.getChildAt(1)).setText(new SimpleDateFormat("HH:mm")
                                        .format(timeCalendar.getTime()));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_SET_DATE), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // The chain advances from onFinish rather than onSuccess, so the next
                            // read is posted when the client reports this request done, not only
                            // when it succeeds.
                            messageHandler.sendEmptyMessage(20);
                        }
                    });
                    break;

                case 20: // 总发电量补偿
                    byte[] bufferCompensate = CommandFactory.buildReadCommand(context, "总发电量补偿");
                    modbusClient.send(bufferCompensate, new ModbusClient.OnBufferCompleteCallback() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                ((TextView) setCompensateLayout.getChildAt(1)).setText(ValueFormatter.format(compensateOperation,
                                		"总发电量补偿", buffer) + compensateOperation.getUnit());
                                // The tag keeps the formatted value without its unit; the same
                                // view is later handed to showInputDialog and its tag is replaced
                                // with the verified input.
                                setCompensateLayout.setTag(ValueFormatter.format(compensateOperation, "总发电量补偿", buffer));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.activity_system_param_set_compensate), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // The control-mode row is only visible when userLevel >= 3, so lower
                            // levels skip step 21 and go straight to the model read.
                            if (controlModelLayout.getVisibility() == View.VISIBLE) {
                                messageHandler.sendEmptyMessage(21);
                            } else {
                                messageHandler.sendEmptyMessage(30);
                            }
                        }
                    });
                    break;
                case 21: // 本地控制/远程控制
                    byte[] bufferControl = CommandFactory.buildReadCommand(context, "本地/远程控制");
                    modbusClient.send(bufferControl, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // 0xFFFF, or a value with no matching option from CommandFactory,
                                // is shown as uninitialized. For example, a reply of FF FF shows
                                // the uninitialized text, while a value listed in the options
                                // shows that option's name.
                                int value = ByteUtils.toInt(buffer);
                                // The raw integer is stored in the tag so the option dialog opened
                                // from this row can start from the current value.
                                controlModelLayout.setTag(value);
                                TextView controlModelText = (TextView) controlModelLayout.getChildAt(1);
                                SelectOption option = CommandFactory.getSelectOption(context, "本地/远程控制", value);
                                if (value == 0xFFFF || option == null) {
                                    controlModelText.setText(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    controlModelText.setText(option.getName());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_SYSTEM_PARAM_CONTROL), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            messageHandler.sendEmptyMessage(30);
                        }
                    });
                    break;
                case 30: // 机器型号
                    byte[] bufferModel = CommandFactory.buildReadCommand(context, "机器型号");
                    modbusClient.send(bufferModel, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // String.trim drops every character at or below U+0020, which
                                // includes NUL, so zero padding in the register reply is removed
                                // before the model is shown and stored.
                                String modelSn = new String(buffer, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(modelSn)) {
                                    deviceTypeText.setText(getString(R.string.I18N_COMMON_DEVICE_TYPE) + ":" + modelSn.trim());
                                    mainApplication.setDeviceType(modelSn.trim());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_DEVICE_TYPE), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            messageHandler.sendEmptyMessage(40);
                        }
                    });
                    break;
                case 40: // SN序列号
                    byte[] bufferSn = CommandFactory.buildReadCommand(context, "SN序列号");
                    modbusClient.send(bufferSn, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // A non-empty serial number is shown trimmed and also saved on the
                                // application; an empty string shows the uninitialized text and
                                // leaves the stored value as it was.
                                String sn = new String(buffer, StandardCharsets.UTF_8);
                                if (TextUtils.isEmpty(sn)) {
                                    deviceSnText.setText(getString(R.string.activity_system_param_device_sn)
                                            + ":" + getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));

                                } else {
                                    deviceSnText.setText(getString(R.string.activity_system_param_device_sn) + ":" + sn.trim());
                                    mainApplication.setDeviceSn(sn.trim());
                                }
                            }

                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.activity_system_param_device_sn), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            messageHandler.sendEmptyMessage(50);
                        }
                    });
                    break;
                case 50: //固件版本1
                    // Resets the accumulated version text at the start of each refresh, so
                    // repeated pulls do not keep appending.
                    firmwareVersionText = ":";
                    byte[] bufferfirmware = CommandFactory.buildReadCommand(context, firmwareCmdFirst);
                    modbusClient.send(bufferfirmware, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {

                                // Cuts the reply at the first zero byte from index 1 on; index 0
                                // is never tested. If no zero is found, the full buffer is kept.
                                // Example: bytes for "V1_2" followed by two zeros give a 4-byte
                                // array and the string "V1_2".
                                byte firmwareversion4[] = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    if (buffer[i] == 0x00 || buffer[i] == 0x00) {
                                        firmwareversion4 = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, firmwareversion4, 0, firmwareversion4.length);
                                String nonZeroBytes = new String(firmwareversion4, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(nonZeroBytes)) {
                                    // The first version is only stored here with a newline and
                                    // space after it; it is displayed once step 60 appends the
                                    // second version.
                                    firmwareVersionText = ":" + removeUnderscoreSegment(nonZeroBytes) + "\n ";
                                } else {
                                    firmwareVersionText = ":";
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            messageHandler.sendEmptyMessage(60);
                        }
                    });
                    break;

                case 60: //固件版本2
                    byte[] bufferfirmware2 = CommandFactory.buildReadCommand(context, firmwareCmdSecond);
                    modbusClient.send(bufferfirmware2, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {

                                byte firmwareversion4[] = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    if (buffer[i] == 0x00 || buffer[i] == 0x00) {
                                        firmwareversion4 = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, firmwareversion4, 0, firmwareversion4.length);
                                String nonZeroBytes = new String(firmwareversion4, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(nonZeroBytes)) {
                                    // Appends the second version to the first and shows the
                                    // combined text; an empty result shows the uninitialized text
                                    // instead.
                                    firmwareVersionText += removeUnderscoreSegment(nonZeroBytes);
                                    deviceRomText.setText(firmwareVersionText);
                                } else {
                                    deviceRomText.setText(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Higher levels add another line break and read the third firmware
                            // version; otherwise the chain ends here and the spinner stops.
                            if (userLevel > 3) {
                                firmwareVersionText = firmwareVersionText + "\n ";
                                messageHandler.sendEmptyMessage(70);
                            } else {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    });
                    break;
                case 70: //固件版本3
                    byte[] bufferfirmware3 = CommandFactory.buildReadCommand(context, firmwareCmdThird);
                    modbusClient.send(bufferfirmware3, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {

                                byte firmwareversion4[] = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    if (buffer[i] == 0x00 || buffer[i] == 0x00) {
                                        firmwareversion4 = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, firmwareversion4, 0, firmwareversion4.length);
                                String nonZeroBytes = new String(firmwareversion4, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(nonZeroBytes)) {
                                    // The third version is appended on its own line; if it is
                                    // empty, the two-version text from step 60 stays on screen.
                                    firmwareVersionText += removeUnderscoreSegment(nonZeroBytes);
                                    deviceRomText.setText(firmwareVersionText);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            ResultNotifier.showReadFailure(context, getString(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // Last step of the longest chain, so the spinner is cleared here
                            // whatever the outcome.
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_param);
        initViews();
        initData();
        initListeners();
        // Starts the read chain; initViews and initData must run first because the handler uses
        // the views, modbusClient, userLevel and the firmware keys.
        messageHandler.sendEmptyMessage(0);
    }

    /**
     * 实例化相关视图
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        optionIcon = (ImageView) findViewById(R.id.iv_option);
        setDateLayout = (ViewGroup) findViewById(R.id.ll_set_date);
        ResultNotifier.setItemTitle(context, setDateLayout, R.string.I18N_COMMON_SET_DATE);
        setTimeLayout = (ViewGroup) findViewById(R.id.ll_set_time);
        ResultNotifier.setItemTitle(context, setTimeLayout, R.string.I18N_COMMON_SET_TIME);
        setCompensateLayout = (ViewGroup) findViewById(R.id.ll_set_compensate);
        ResultNotifier.setItemTitle(context, setCompensateLayout, R.string.activity_system_param_set_compensate);
        controlModelLayout = (ViewGroup) findViewById(R.id.ll_control_model);
        ResultNotifier.setItemTitle(context, controlModelLayout, R.string.I18N_COMMON_SYSTEM_PARAM_CONTROL);
        deviceTypeText = (TextView) findViewById(R.id.tv_device_type);
        deviceSnText = (TextView) findViewById(R.id.tv_device_sn);
        deviceRomText = (TextView) findViewById(R.id.tv_device_rom);
        restoreText = (TextView) findViewById(R.id.tv_restore);
        resetText = (TextView) findViewById(R.id.tv_reset);
        restartText = (TextView) findViewById(R.id.tv_restart);
        resetIcon = (ImageView) findViewById(R.id.iv_reset);
        controlModelIcon = (ImageView) findViewById(R.id.iv_control_model);
        editTypeText = findViewById(R.id.tv_edit_type);
        editSnText = findViewById(R.id.tv_edit_sn);
        swipeRefresh = findViewById(R.id.swipe_container);
    }

    /**
     * 初始化相关数据
     */
    private void initData() {
        // Calendars start at the phone's current time, so if the date read never succeeds, later
        // picker writes still have a calendar to fill.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        titleText.setText(R.string.I18N_COMMON_SYSTEM_PARAMETERS);
        modbusClient = new ModbusClient(this);
        dateCalendar = Calendar.getInstance();
        timeCalendar = Calendar.getInstance();
        // Falls back to an empty Operation when the factory has no definition, so formatting and
        // getUnit in step 20 are not called on null.
        compensateOperation = CommandFactory.getOperation(context, "总发电量补偿");
        if (compensateOperation == null) {
            compensateOperation = new Operation();
        }
        // Level 3 and above show the reset, control-mode and edit-SN controls. Below 3 these are
        // hidden, and editTypeText is hidden as well; at level 3 or above editTypeText keeps the
        // visibility set in the layout.
        userLevel = ConfigStore.getInstance(context).getInt("user_level");
        if (userLevel >= 3) {
            resetIcon.setVisibility(View.VISIBLE);
            resetText.setVisibility(View.VISIBLE);
            controlModelIcon.setVisibility(View.VISIBLE);
            controlModelLayout.setVisibility(View.VISIBLE);
            editSnText.setVisibility(View.VISIBLE);
        } else {
            resetIcon.setVisibility(View.GONE);
            resetText.setVisibility(View.GONE);
            controlModelIcon.setVisibility(View.GONE);
            controlModelLayout.setVisibility(View.GONE);
            editSnText.setVisibility(View.GONE);
            editTypeText.setVisibility(View.GONE);
        }
        // Levels above 3 read three firmware registers under their own keys; other levels read two
        // different keys and never reach step 70.
        if (userLevel > 3) {
            firmwareCmdFirst = "LCD固件版本1";
            firmwareCmdSecond = "MDSP固件版本2";
            firmwareCmdThird = "PVD固件版本4";
        } else {
            firmwareCmdFirst = "ARM软件版本";
            firmwareCmdSecond = "DSP软件版本";
        }
    }

    /**
     * 初始化相关监听器
     */
    private void initListeners() {
        backIcon.setOnClickListener(this);
        setDateLayout.setOnClickListener(this);
        setTimeLayout.setOnClickListener(this);
        setCompensateLayout.setOnClickListener(this);
        controlModelLayout.setOnClickListener(this);
        restoreText.setOnClickListener(this);
        resetText.setOnClickListener(this);
        restartText.setOnClickListener(this);
        editSnText.setOnClickListener(this);
        editTypeText.setOnClickListener(this);
        // Pull-to-refresh restarts the whole chain from step 0.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // While the spinner shows, the read chain is still sending, so every click is rejected
        // with a "reading" toast instead of starting a write.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            showToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        if (view.getId() == backIcon.getId()) {
            finish();
        } else if (view.getId() == setDateLayout.getId()) { // 设置日期
            TimePickerView pvTime = new TimePickerView(context, TimePickerView.Type.YEAR_MONTH_DAY);
            // The date picker is limited to years 2000–2099 and opens at the phone's current date,
            // not the date read from the device.
            pvTime.setRange(2000, 2099);
            pvTime.setTime(new Date());
            pvTime.setCyclic(false);
            pvTime.setCancelable(true);
            pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date) {
                    // Only the date fields come from the picker. sendDateTime then writes year,
                    // month and day from this calendar under the "年" key.
                    dateCalendar.setTime(date);
                    sendDateTime(dateCalendar, "年");
                }
            });
            pvTime.show();
        } else if (view.getId() == setTimeLayout.getId()) { // 设置时间
            TimePickerView pvTime = new TimePickerView(context, TimePickerView.Type.HOURS_MINS);
            pvTime.setTime(new Date());
            pvTime.setCyclic(false);
            pvTime.setCancelable(true);
            pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date) {
                    // For the "时" key, sendDateTime writes hour, minute and second from this
                    // calendar.
                    timeCalendar.setTime(date);
                    sendDateTime(timeCalendar, "时");
                }
            });
            pvTime.show();

        } else if (view.getId() == setCompensateLayout.getId()) { // 设置总发电量补偿
            // Only the row's tag is updated here, and only when the dialog reports a change; the
            // dialog receives the row view itself.
            ResultNotifier.showInputDialog(context, view, "总发电量补偿", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean hasModify, String verifiedValue, String inputValue) {
                    if (hasModify) {
                        setCompensateLayout.setTag(verifiedValue);
                    }
                }
            });
        } else if (view.getId() == controlModelLayout.getId()) { // 控制模式
            // Only the row's tag is updated here, and only when the option dialog reports a
            // change; the dialog receives the row view.
            ResultNotifier.showOptionDialog(context, view, "本地/远程控制", new ResultNotifier.OnIntValueSelectedListener() {
                @Override
                public void onOptionSelected(boolean hasModify, String valueText, int value) {
                    if (hasModify) {
                        controlModelLayout.setTag(value);
                    }
                }
            });
        } else if (view.getId() == restoreText.getId()) { // 恢复出厂值
            // Each of the three maintenance actions asks for confirmation first, and only the left
            // button sends the command.
            final String note = getString(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_MSG);
            final PromptDialog promptDialog = new PromptDialog(context, getString(R.string.I18N_COMMON_WARNING), note, new PromptDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean isLeftAnswer, int tag) {
                    if (isLeftAnswer) {
                        sendCommand("恢复出厂值");
                    }
                }
            });
            promptDialog.show();
        } else if (view.getId() == resetText.getId()) { // 恢复三屏初始
            final String note = getString(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_RESET);
            final PromptDialog promptDialog = new PromptDialog(context, getString(R.string.I18N_COMMON_WARNING), note, new PromptDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean isLeftAnswer, int tag) {
                    if (isLeftAnswer) {
                        sendCommand("恢复初始三屏");
                    }
                }
            });
            promptDialog.show();
        } else if (view.getId() == restartText.getId()) { // 液晶重启
            final String note = getString(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_RESTART);
            final PromptDialog promptDialog = new PromptDialog(context, getString(R.string.I18N_COMMON_WARNING), note, new PromptDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean isLeftAnswer, int tag) {
                    if (isLeftAnswer) {
                        sendCommand("液晶重启使能");
                    }
                }
            });
            promptDialog.show();
        } else if (view.getId() == editSnText.getId()) { // 编辑dialog
            // Opens the edit dialog empty; a scan from the dialog reopens it pre-filled through
            // onActivityResult.
            showEditDialog(getString(R.string.activity_system_param_device_sn), "");
        } else if (view.getId() == editTypeText.getId()) { // 编辑dialog
            showEditDialog(getString(R.string.I18N_COMMON_DEVICE_TYPE), "");
        }
    }

    /**
     * One dialog serves both serial number and model. The label string decides which register
     * sendParam writes and which request code the scan uses, so both must match the same string
     * resources.
     */
    private void showEditDialog(final String label, final String defaultSn) {
        // 编辑dialog
        final EditSnDialog dialog = new EditSnDialog(context, label, defaultSn, new EditSnDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean isLeftAnswer, String text) {

                if (isLeftAnswer) {// 点击了确定
                    // Resetting here gives each user confirmation up to two automatic resends in
                    // sendParam.
                    retryCount = 0;
                    sendParam(label, text);

                }

            }

            @Override
            public void onScanClick() {
                PermissionHelper.requestPermission(SystemParamActivity.this, Manifest.permission.CAMERA, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The label picks the request code, so the scan result returns to the
                        // matching field.
                        ScanQRCodeActivity.start(SystemParamActivity.this, getString(R.string.activity_system_param_device_sn).equals(label) ? SN_SCAN_REQUEST_CODE : TYPE_SCAN_REQUEST_CODE);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Pads or truncates the text to a fixed-size zero-filled buffer: 20 bytes written as 10
     * registers for the serial number, 16 bytes as 8 registers for the model. Example: "AB123"
     * copies 5 bytes and leaves 15 zeros; a 25-byte serial number keeps only its first 20.
     */
    private void sendParam(final String label, final String sn) {

        byte[] buffer = new byte[0];
        showProgressDialog(getString(R.string.I18N_COMMON_PARAM_SETTING));
        setProgressCancelable(false);

        if (getString(R.string.activity_system_param_device_sn).equals(label)) { // SN序列号
            byte[] tempBuffer = new byte[20];
            byte[] snBytes = sn.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(snBytes, 0, tempBuffer, 0, snBytes.length < 20 ? snBytes.length : 20);
            buffer = CommandFactory.buildWriteCommand(context, "SN序列号", tempBuffer, 10);
        } else if (getString(R.string.I18N_COMMON_DEVICE_TYPE).equals(label)) { //机器型号
            // 设置机器型号
            byte[] tempBuffer = new byte[16];
            byte[] snBytes = sn.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(snBytes, 0, tempBuffer, 0, snBytes.length < 16 ? snBytes.length : 16);
            buffer = CommandFactory.buildWriteCommand(context, "设置机器型号", tempBuffer, 8);
        }
        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                dismissProgressDialog();
                ResultNotifier.showSettingSuccess(context, label);
                // After a successful write, the chain is re-entered at the value just written: 40
                // for the serial number, 30 for the model. From there it continues through the
                // later steps as usual.
                messageHandler.sendEmptyMessage(getString(R.string.activity_system_param_device_sn).equals(label) ? 40 : 30);
            }

            @Override
            public void onFailure(int errorCode) {
                // On failure the client is set to MTU 20 and the same write is sent again, up to 2
                // times (3 attempts in all). Only the last failure dismisses the progress dialog
                // and reports the error.
                if (retryCount < 2) {
                    modbusClient.setMtu(20);
                    retryCount += 1;
                    sendParam(label, sn);
                    return;
                }
                dismissProgressDialog();
                ResultNotifier.showSettingFailure(context, label, errorCode);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 发送指令
     */
    private void sendCommand(String paramName) {
        showProgressDialog(getString(R.string.I18N_COMMON_PARAM_SETTING));
        // Every maintenance command writes this same fixed value into one register; only the
        // register key differs.
        byte[] valueBuffer = ByteUtils.hexToBytes("00AA");
        byte[] sourceBuffer = CommandFactory.buildWriteCommand(context, paramName, valueBuffer, 1);
        modbusClient.send(sourceBuffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
            }

            @Override
            public void onFailure(int errorCode) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * 发送时间
     */
    private void sendDateTime(Calendar calendar, final String type) {
        if ("年".equals(type)) {
            showProgressDialog(getString(R.string.I18N_COMMON_PARAM_SETTING));
        } else {
            showProgressDialog(getString(R.string.I18N_COMMON_PARAM_SETTING));
        }
        byte[] sourceBuffer;
        byte[] year;
        byte[] month;
        byte[] day;
        // Three 2-byte values are written to 3 registers. For a date, Calendar.MONTH is
        // zero-based, so March (2) is sent as 3. For a time, hour, minute and second are sent in
        // the same slots.
        if ("年".equals(type)) {
            year = ByteUtils.intToBytes(calendar.get(Calendar.YEAR), 2);
            month = ByteUtils.intToBytes(calendar.get(Calendar.MONTH) + 1, 2);
            day = ByteUtils.intToBytes(calendar.get(Calendar.DAY_OF_MONTH), 2);
        } else {
            year = ByteUtils.intToBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
            month = ByteUtils.intToBytes(calendar.get(Calendar.MINUTE), 2);
            day = ByteUtils.intToBytes(calendar.get(Calendar.SECOND), 2);
        }
        final byte[] valueBuffer = ByteUtils.concat(year, month, day);
        sourceBuffer = CommandFactory.buildWriteCommand(context, type, valueBuffer, 3);
        modbusClient.send(sourceBuffer, new ModbusClient.OnBufferCompleteCallback() {

            @Override
            public void onSuccess(byte[] buffer) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // The displayed row is only updated after the device accepts the write, using the
                // calendar that was sent.
                if ("年".equals(type)) {
                    ((TextView) setDateLayout.getChildAt(1)).setText(new SimpleDateFormat("yyyy-MM-dd")
                            .format(calendar.getTime()));
                } else {
                    ((TextView) setTimeLayout.getChildAt(1)).setText(new SimpleDateFormat("HH:mm")
                            .format(calendar.getTime()));

                }
            }

            @Override
            public void onFailure(int errorCode) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending step messages so the read chain posts nothing after the activity is
        // gone.
        messageHandler.removeCallbacksAndMessages(null);
        // requestMtu exists from API 21. On exit an MTU of 230 is requested; sendParam's retries
        // may have set the client to 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainApplication.getInstance().getBleManager().getBluetoothGatt().requestMtu(230);
        }
    }

    // 移除第一个和第二个下划线之间的片段
    private String removeUnderscoreSegment(String input) {
        // Only levels above 3 shorten version strings, by removing the text from the first
        // underscore up to the second one. Example: "A_B_C" becomes "A_C". With fewer than two
        // underscores an index is -1, substring throws, and the input is returned unchanged.
        if (userLevel > 3) {
            try {
                int firstUnderscore = input.indexOf("_");
                int secondUnderscore = input.indexOf("_", firstUnderscore + 1);
                int end = input.length();

                String result = input.substring(0, firstUnderscore) + input.substring(secondUnderscore, end);
                return result;
            } catch (Exception e) {

            }
        }
        return input;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan reopens the matching edit dialog pre-filled with the "sn" or "type"
        // extra, so the user still has to confirm before anything is written.
        if (requestCode == SN_SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            final String snCode = data.getStringExtra("sn");
            // 编辑dialog
            showEditDialog(getString(R.string.activity_system_param_device_sn), snCode);
        } else if (requestCode == TYPE_SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            final String snCode = data.getStringExtra("type");
            // 编辑dialog
            showEditDialog(getString(R.string.I18N_COMMON_DEVICE_TYPE), snCode);
        }
    }
}
