/*
 * Shows and edits a device's system parameters over Bluetooth, sending every read and write as a
 * Modbus frame through one AES128ModbusClient. On open and on each pull-to-refresh, the handler
 * runs a fixed chain of reads: date and time, remote/local mode, the BMS forced command, the
 * inverter run mode, the SN, then two or three version strings. Each read step posts the next
 * message from its request's onFinish, so only one request is in flight at a time. The tag on
 * swipeContainer marks whether that chain is running, and clicks and pulls check it. The user
 * level read at start decides which rows are visible, which version keys are read and whether the
 * third version read runs. Writes for the date, time, SN or device type and the two reset commands
 * each show a progress dialog that their onFinish path closes.
 */
package com.torverel.libes.ui.more;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.view.WheelTime;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.widget.EditSnDialog;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.InitializationActivity;
import com.torverel.libes.util.DeviceNameUtils;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static com.elmelin.util.resources.ResourceStrings.getStringById;

public class SystemParamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the QR scanner started from the edit dialog; onActivityResult matches them
     * to reopen that dialog with the scanned SN or device type filled in.
     */
    private static int requestCodeSn = 104;
    private static int requestCodeDeviceType = 105;

    /**
     * Log tag used only by the BuglyLog line in verifyWrittenValue.
     */
    private String tag2 = getClass().getSimpleName();
    /**
     * Each of these rows keeps its value TextView as child 1, which the read steps fill. The row's
     * tag holds the last register value read or picked in the select dialog.
     */
    ViewGroup controlModelLayout;
    ViewGroup bmsForceCommandLayout;
    ViewGroup inverterOperationModeLayout;
    private ViewGroup setDateLayout;
    private ViewGroup setTimeLayout;
    private TextView deviceRomText;
    private TextView deviceSnLabel;
    private TextView deviceSnValueText;
    private TextView editSnText;
    private TextView restoreInitValueText;
    private TextView restoreInitThreeScreenText;
    private ImageView restoreInitThreeScreenImage;
    private TextView firmwareVersionText;
    private NavigationBar navigationBar;
    private VerticalSwipeRefreshLayout swipeContainer;
    /**
     * App-wide singleton: the handler checks its Bluetooth link before every step, and it receives
     * the device time, the SN and the normalized model name read back here.
     */
    private BaseApp deviceManager = BaseApp.getInstance();
    /**
     * Created in initData before the first handler message is handled; all reads and writes in
     * this screen go through it, and the SN retry path lowers its MTU to 20.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Built up across steps 50, 60 and 70. Step 50 replaces it, and the later steps append to it.
     * For example, reads X, Y and Z give " X\n " after step 50, " X\n Y\n " after step 60 and "
     * X\n Y\n Z" after step 70, each part first passed through simplifyDeviceCode.
     */
    private String romText = "";
    /**
     * Reset to 0 each time the SN dialog is confirmed. writeSnOrType raises it once per failed
     * attempt, allowing three attempts in all.
     */
    private int retryCount = 0;
    /**
     * Read once in initData. At 3 or more the three-screen reset shows. Only at exactly 4 is SN
     * editing offered. Above 3, the version keys change and step 70 runs.
     */
    private int userLevel;
    /**
     * The three version keys are set in initData from userLevel. cpldVersionKey is assigned only
     * above level 3, which is also the only case in which step 70 reads it.
     */
    private String armVersionKey;
    private String dspVersionKey;
    private String cpldVersionKey;

    /**
     * Both calendars come from the same parsed read in step 10. The date and time pickers replace
     * them before writing, and the date read also feeds setServerTime.
     */
    Calendar dateCalendar;
    Calendar timeCalendar;

    /**
     * Message-driven read chain: 0 starts it, then 10 → 12 → 14 → 15 → 40 → 50 → 60, and on to 70
     * only when userLevel is above 3.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both guards clear the spinner and the tag and post no next message, so the chain
            // stops here and a later pull can start a new one.
            if (!isResumed) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                return;
            }
            if (!deviceManager.getBluetooth().isConnected()) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                showCenterToast(getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                // Step 0 sends no request; it marks the chain as running in the view and in the
                // tag, then hands on to the date read.
                case 0:
                    swipeContainer.setRefreshing(true);
                    swipeContainer.setTag(true);
                    handler.sendEmptyMessage(10);
                    break;
                // 取日期
                case 10:
                    String operationName = "储能/年";
                    // Reads a block starting at the date key with a length of 6. DateUtil parses
                    // the reply as a BCD date-time, and the same parse seeds both calendars so the
                    // two rows agree.
                    byte[] readData = ModbusUtils.buildOperationReadFrameWithLength(context, operationName, 6);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                dateCalendar = DateUtil.parseBcdDateTime(buffer);
                                timeCalendar = DateUtil.parseBcdDateTime(buffer);
                                deviceManager.setServerTime(dateCalendar);
                                // Child index 1 is the value text beside the label that
                                // setStatusText filled in initViews, so the layout must keep that
                                // order.
                                TextView dateText = (TextView) setDateLayout.getChildAt(1);
                                dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(dateCalendar.getTime()));
                                TextView timeText = (TextView) setTimeLayout.getChildAt(1);
                                timeText.setText(new SimpleDateFormat("HH:mm").format(timeCalendar.getTime()));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_SET_DATE), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            // The next step is posted from onFinish, not onSuccess, so moving on
                            // is tied to the end of the request rather than to its result.
                            handler.sendEmptyMessage(12);
                        }
                    });
                    break;
                // 远程本地类型
                case 12:
                    operationName = "储能/远程/本地";
                    readData = ModbusUtils.buildOperationReadFrame(context, operationName);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // The reply is turned into an int and kept as the row tag. 0xFFFF,
                                // or a value with no matching option for this key, shows the
                                // uninitialized text instead of an option name.
                                int value = ByteUtils.bytesToInt(buffer);
                                controlModelLayout.setTag(value);
                                TextView controlModelText = (TextView) controlModelLayout.getChildAt(1);
                                SelectOption selectOption = ModbusUtils.findSelectOption(context, "储能/远程/本地", value);
                                if (value == 0xFFFF || selectOption == null) {
                                    controlModelText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    controlModelText.setText(selectOption.getName());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_REMOTE_LOCAL), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(14);
                        }
                    });
                    break;
                // 查询bms强制命令
                case 14:
                    operationName = "储能/BMS强制命令";
                    readData = ModbusUtils.buildOperationReadFrame(context, operationName);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // Same decode and lookup as step 12, against the BMS
                                // forced-command option list.
                                int value = ByteUtils.bytesToInt(buffer);
                                bmsForceCommandLayout.setTag(value);
                                TextView bmsForceCommandText = (TextView) bmsForceCommandLayout.getChildAt(1);
                                SelectOption selectOption = ModbusUtils.findSelectOption(context, "储能/BMS强制命令", value);
                                if (value == 0xFFFF || selectOption == null) {
                                    bmsForceCommandText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    bmsForceCommandText.setText(selectOption.getName());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_BMS_FORCE_COMMAND), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(15);
                        }
                    });
                    break;
                // 查询逆变运行模式
                case 15:
                    operationName = "储能/逆变运行模式";
                    readData = ModbusUtils.buildOperationReadFrame(context, operationName);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // Same decode and lookup as step 12, against the inverter run-mode
                                // option list.
                                int value = ByteUtils.bytesToInt(buffer);
                                inverterOperationModeLayout.setTag(value);
                                TextView inverterOperationModeText = (TextView) inverterOperationModeLayout.getChildAt(1);
                                SelectOption selectOption = ModbusUtils.findSelectOption(context, "储能/逆变运行模式", value);
                                if (value == 0xFFFF || selectOption == null) {
                                    inverterOperationModeText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    inverterOperationModeText.setText(selectOption.getName());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_INVERTER_OPERATION_MODE), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(40);
                        }
                    });
                    break;
                // 查询SN
                case 40:
                    operationName = "SN序列号";
                    readData = ModbusUtils.buildOperationReadFrame(context, operationName);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // The whole reply is decoded. trim() strips leading and trailing
                                // chars at or below a space, NUL padding included, before the SN
                                // is shown and stored.
                                String str = new String(buffer, StandardCharsets.UTF_8);
                                if (TextUtils.isEmpty(str)) {
                                    deviceSnValueText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    deviceSnValueText.setText(str.trim());
                                    // 记录SN
                                    BaseApp.getInstance().setPendingAddress(str.trim());
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_S_N), errorCode);
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(50);
                        }
                    });
                    break;
                // 查询ARM软件版本或LCD固件版本
                case 50:
                    // Reads the first version key that initData chose for this user level; the
                    // result only sets romText and is shown by step 60 or 70.
                    readData = ModbusUtils.buildOperationReadFrame(context, armVersionKey);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // 截取有效字节，防止以\0结尾
                                byte[] bb = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    // 截取到终止符为止的字节数组
                                    if (buffer[i] == (byte) 0) {
                                        bb = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, bb, 0, bb.length);
                                String str = new String(bb, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(str)) {
                                    // Starts romText afresh with the leading space and trailing
                                    // "\n " that later steps build on.
                                    romText = " " + DeviceNameUtils.simplifyDeviceCode(context, str) + "\n ";
                                } else {
                                    romText = " ";
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // The failure label follows the same level split as the title set in
                            // initData: part number above 3, firmware version otherwise.
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_PART_NUMBER), errorCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                            }
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(60);
                        }
                    });
                    break;
                // 查询DSP软件版本或MDSP固件版本
                case 60:
                    readData = ModbusUtils.buildOperationReadFrame(context, dspVersionKey);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // 截取有效字节，防止以\0结尾
                                byte[] bb = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    // 截取到终止符为止的字节数组
                                    if (buffer[i] == (byte) 0) {
                                        bb = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, bb, 0, bb.length);
                                String str = new String(bb, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(str)) {
                                    // The second version is appended to romText, and the text view
                                    // is first set here, so an empty reply still shows whatever
                                    // step 50 left.
                                    romText += DeviceNameUtils.simplifyDeviceCode(context, str) + "\n ";
                                    deviceRomText.setText(romText);
                                } else {
                                    deviceRomText.setText(romText);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_PART_NUMBER), errorCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Above level 3 the chain goes on to the CPLD read; otherwise the
                            // chain ends here and the spinner and tag are cleared.
                            if (userLevel > 3) {
                                handler.sendEmptyMessage(70);
                            } else {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setTag(false);
                            }
                        }
                    });
                    break;
                // 查询CPLD固件版本
                case 70:
                    readData = ModbusUtils.buildOperationReadFrame(context, cpldVersionKey);
                    modbusClient.sendCommand(readData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // 截取有效字节，防止以\0结尾
                                byte[] bb = new byte[buffer.length];
                                for (int i = 1; i < buffer.length; i++) {
                                    // 截取到终止符为止的字节数组
                                    if (buffer[i] == (byte) 0) {
                                        bb = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, bb, 0, bb.length);
                                String str = new String(bb, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(str)) {
                                    // No newline is added after the last part. An empty reply
                                    // replaces the whole accumulated text with the uninitialized
                                    // label.
                                    romText += DeviceNameUtils.simplifyDeviceCode(context, str);
                                    deviceRomText.setText(romText);
                                } else {
                                    deviceRomText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_PART_NUMBER), errorCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), errorCode);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // End of the longest chain: clearing the tag lets the next pull start
                            // a refresh.
                            swipeContainer.setRefreshing(false);
                            swipeContainer.setTag(false);
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before initData sets their visibility and text, and before
        // initListeners attaches to them. The tag is set true before message 0 so a pull during
        // the first read is ignored.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_system_param);
        initViews();
        initData();
        initListeners();
        swipeContainer.setTag(true);
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navigation_title);
        setDateLayout = findViewById(R.id.ll_set_date);
        // setStatusText fills each row's label; the handler fills the value child later.
        SettingUtils.setStatusText(context, setDateLayout, R.string.I18N_COMMON_SET_DATE);
        setTimeLayout = findViewById(R.id.ll_set_time);
        SettingUtils.setStatusText(context, setTimeLayout, R.string.I18N_COMMON_SET_TIME);
        controlModelLayout = findViewById(R.id.ll_control_model);
        SettingUtils.setStatusText(context, controlModelLayout, R.string.I18N_COMMON_REMOTE_LOCAL);
        bmsForceCommandLayout = findViewById(R.id.ll_bms_force_command);
        SettingUtils.setStatusText(context, bmsForceCommandLayout, R.string.I18N_COMMON_BMS_FORCE_COMMAND);
        inverterOperationModeLayout = findViewById(R.id.ll_inverter_operation_mode);
        SettingUtils.setStatusText(context, inverterOperationModeLayout, R.string.I18N_COMMON_INVERTER_OPERATION_MODE);
        restoreInitValueText = findViewById(R.id.tv_restore_init_value);
        restoreInitThreeScreenText = findViewById(R.id.tv_restore_init_three_screen);
        restoreInitThreeScreenImage = findViewById(R.id.iv_restore_init_three_screen);
        deviceSnLabel = findViewById(R.id.tv_device_sn);
        deviceSnLabel.setText(getStringById(R.string.I18N_COMMON_S_N));
        deviceSnValueText = findViewById(R.id.tv_device_sn_value);
        editSnText = findViewById(R.id.tv_edit_sn);
        deviceRomText = findViewById(R.id.tv_device_rom);
        swipeContainer = findViewById(R.id.swipe_container);
        firmwareVersionText = findViewById(R.id.tv_firmware_version);
    }

    private void initData() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        // The client is bound to this activity and must exist before message 0 is handled.
        modbusClient = new AES128ModbusClient(SystemParamActivity.this);
        // For example, level 3 shows the three-screen reset, hides SN editing and reads the ARM
        // and DSP keys. Level 4 shows both and reads the LCD, MDSP and CPLD keys under the
        // part-number title.
        userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        if (userLevel >= 3) {
            restoreInitThreeScreenText.setVisibility(View.VISIBLE);
            restoreInitThreeScreenImage.setVisibility(View.VISIBLE);
            if (userLevel == 4) {
                editSnText.setVisibility(View.VISIBLE);
            } else {
                editSnText.setVisibility(View.GONE);
            }
        } else {
            restoreInitThreeScreenText.setVisibility(View.GONE);
            restoreInitThreeScreenImage.setVisibility(View.GONE);
            editSnText.setVisibility(View.GONE);
        }
        // 根据权限切换标题及寄存器key
        if (userLevel > 3) {
            // Above level 3 a third key is set, which step 70 needs.
            firmwareVersionText.setText(getStringById(R.string.I18N_COMMON_PART_NUMBER));
            armVersionKey = "LCD固件版本1";
            dspVersionKey = "MDSP固件版本2";
            cpldVersionKey = "CPLD固件版本5";
        } else {
            firmwareVersionText.setText(getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION));
            armVersionKey = "ARM软件版本";
            dspVersionKey = "DSP软件版本";
        }
    }

    private void initListeners() {
        // Only the left button is registered; it returns RESULT_OK to the caller and closes.
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT});
        setDateLayout.setOnClickListener(this);
        setTimeLayout.setOnClickListener(this);
        controlModelLayout.setOnClickListener(this);
        bmsForceCommandLayout.setOnClickListener(this);
        inverterOperationModeLayout.setOnClickListener(this);
        restoreInitValueText.setOnClickListener(this);
        restoreInitThreeScreenText.setOnClickListener(this);
        editSnText.setOnClickListener(this);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The cast relies on the tag always being a Boolean, which onCreate sets before
                // any pull can arrive. A pull while the chain runs does nothing.
                boolean isRefreshing = (boolean) swipeContainer.getTag();
                if (isRefreshing) {
                    return;
                }
                swipeContainer.setTag(true);
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // While the spinner shows, every click only shows a toast, so no write or dialog can
        // overlap the running reads.
        if (swipeContainer != null && swipeContainer.isRefreshing()) {
            swipeContainer.setTag(true);
            showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        if (view.getId() == setDateLayout.getId()) {
            // In the pickerview library the six flags pick the year, month, day, hour, minute and
            // second columns; this picker shows year, month and day within 2000 to 2099.
            boolean[] selectedDate = new boolean[]{true, true, true, false, false, false};
            TimePickerView timePicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, selectedDate, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    dateCalendar = Calendar.getInstance();
                    dateCalendar.setTime(date);
                    writeDateOrTime(dateCalendar, "储能/年");
                }
            });
            // The picker opens on the phone's current date, not on the date read from the device.
            timePicker.setDate(Calendar.getInstance());
            timePicker.show();
        } else if (view.getId() == setTimeLayout.getId()) {
            // Only hour and minute columns are shown here.
            boolean[] selectedTime = new boolean[]{false, false, false, true, true, false};
            TimePickerView timePicker = PickerUtils.createTimePicker(context, selectedTime, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    timeCalendar = Calendar.getInstance();
                    timeCalendar.setTime(date);
                    writeDateOrTime(timeCalendar, "储能/时");
                }
            });
            // dateFormat is a static field on the library class, so this setting also holds for
            // any picker shown later.
            WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timePicker.show();
        } else if (view.getId() == controlModelLayout.getId()) {
            // The dialog reports the chosen register value; the callback only stores it as the row
            // tag, and only when success is true.
            SettingUtils.showSelectDialog(context, view, "储能/远程/本地", new SettingUtils.SelectCallback() {
                @Override
                public void onSelected(boolean success, String common, int regValue) {
                    if (success) {
                        controlModelLayout.setTag(regValue);
                    }
                }
            });
        } else if (view.getId() == bmsForceCommandLayout.getId()) {
            SettingUtils.showSelectDialog(context, view, "储能/BMS强制命令", new SettingUtils.SelectCallback() {
                @Override
                public void onSelected(boolean success, String common, int regValue) {
                    if (success) {
                        bmsForceCommandLayout.setTag(regValue);
                    }
                }
            });
        } else if (view.getId() == inverterOperationModeLayout.getId()) {
            SettingUtils.showSelectDialog(context, view, "储能/逆变运行模式", new SettingUtils.SelectCallback() {
                @Override
                public void onSelected(boolean success, String common, int regValue) {
                    if (success) {
                        inverterOperationModeLayout.setTag(regValue);
                    }
                }
            });
        } else if (view.getId() == restoreInitValueText.getId()) {
            // Factory reset is sent only after the user confirms, as the hex value "00AA" to its
            // key through sendSettingCommand.
            PromptDialog promptDialog = new PromptDialog(context, getStringById(R.string.I18N_COMMON_WARNING),
                    getStringById(R.string.I18N_COMMON_RECOVER_FACTORY_TIPS),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositive, int viewTag) {
                            if (isPositive) {
                                sendSettingCommand("储能/恢复出厂设置", "00AA");
                            }
                        }
                    });
            promptDialog.show();
        } else if (view.getId() == restoreInitThreeScreenText.getId()) {
            PromptDialog promptDialog = new PromptDialog(context, getStringById(R.string.I18N_COMMON_WARNING),
                    getStringById(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_RESET),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositive, int viewTag) {
                            if (isPositive) {
                                // Same confirm-then-write pattern as above; on success
                                // sendSettingCommand goes on to start InitializationActivity.
                                sendSettingCommand("储能/初始化三屏", "00AA");
                            }
                        }
                    });
            promptDialog.show();
        } else if (view.getId() == editSnText.getId()) {
            // Prefills the dialog with the SN saved by the last read or verified write.
            showEditSnDialog(getStringById(R.string.I18N_COMMON_S_N), BaseApp.getInstance().getPendingAddress());
        }
    }

    /**
     * 显示编辑SN或类型的弹窗
     *
     * @param type 标题，SN或设备类型
     * @param text 初始内容
     */
    private void showEditSnDialog(String type, String text) {
        // Confirming resets the retry count before writing. The scan button asks for camera
        // permission, then starts the scanner with a request code chosen by comparing the dialog
        // title to the SN string.
        EditSnDialog editSnDialog = new EditSnDialog(context, type, text, new EditSnDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean success, String content) {
                if (success) {
                    retryCount = 0;
                    writeSnOrType(type, content);
                }
            }

            @Override
            public void onScanClick() {
                ContextHolder.requestPermission(SystemParamActivity.this, Manifest.permission.CAMERA, new ContextHolder.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        int requestCode = getStringById(R.string.I18N_COMMON_S_N).equals(type) ? requestCodeSn : requestCodeDeviceType;
                        ARouter.getInstance().build("/LibBleBase/ScanQRCodeActivity").navigation(SystemParamActivity.this, requestCode);
                    }

                    // Denial is ignored, and the dialog stays as it was.
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }
                });
            }
        });
        editSnDialog.show();
    }

    /**
     * 写SN或类型
     *
     * @param type    标题，SN或设备类型
     * @param content 输入内容
     */
    private void writeSnOrType(String type, String content) {
        // data stays empty if type matches neither title; the progress dialog is made
        // non-cancelable because only the verify step or the final failure closes it.
        byte[] data = new byte[0];
        showProgressDialog(getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        setProgressDialogCancelable(false);
        if (getStringById(R.string.I18N_COMMON_S_N).equals(type)) {
            // The SN goes into a zero-filled 20-byte block, cut or padded. For example, "ABC"
            // gives 41 42 43 and 17 zeros, while a 25-byte input keeps only its first 20 bytes. In
            // each shown write call the last argument is half the byte length, so 20 bytes go with
            // 10.
            byte[] sn = new byte[20];
            byte[] snBytes = content.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(snBytes, 0, sn, 0, snBytes.length < 20 ? snBytes.length : 20);
            data = ModbusUtils.buildOperationWriteFrame(context, "SN序列号", sn, 10);
        } else if (getStringById(R.string.I18N_COMMON_DEVICE_TYPE).equals(type)) {
            // Same fill rule with a 16-byte block and 8 as the last argument.
            byte[] id = new byte[16];
            byte[] idBytes = content.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(idBytes, 0, id, 0, idBytes.length < 16 ? idBytes.length : 16);
            data = ModbusUtils.buildOperationWriteFrame(context, "设置机器型号", id, 8);
        }
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A write reply alone is not taken as success; the register is read back and
                // compared, and the progress dialog stays open until that read ends.
                if (getStringById(R.string.I18N_COMMON_S_N).equals(type)) {
                    verifyWrittenValue("SN序列号", content);
                } else if (getStringById(R.string.I18N_COMMON_DEVICE_TYPE).equals(type)) {
                    verifyWrittenValue("设置机器型号", content);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Each failure lowers the MTU to 20 and calls this method again, which reopens the
                // progress dialog. Failures at counts 0 and 1 retry, and the third failure, at
                // count 2, closes the dialog and reports it.
                if (retryCount < 2) {
                    modbusClient.setMtu(20);
                    retryCount++;
                    writeSnOrType(type, content);
                } else {
                    dismissProgressDialog();
                    SettingUtils.showSetFailure(context, type, errorCode);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 写入值后验证写入情况，读取SN或类型对应的寄存器并截取前N个非0字节，转16进制后验证入值部分是否匹配，
     * 匹配则提示相应成功信息，不匹配则提示设置失败
     *
     * @param key 寄存器KEY
     * @param val 原始写入值
     */
    private void verifyWrittenValue(String key, String val) {
        // Reads the written register again and compares it with what the user typed. Success
        // updates the shown SN, or stores the normalized model name, then shows a success message.
        byte[] data = ModbusUtils.buildOperationReadFrame(context, key);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    byte[] bb;
                    String resValueHexStr = ByteUtils.bytesToHexString(buffer);
                    String resValueStr = new String(buffer, StandardCharsets.UTF_8);
                    // 截取有效字节，防止以\0结尾
                    for (int i = 0; i < buffer.length; i++) {
                        // 截取到终止符为止的字节数组
                        if (buffer[i] == (byte) 0) {
                            bb = new byte[i];
                            System.arraycopy(buffer, 0, bb, 0, bb.length);
                            resValueHexStr = ByteUtils.bytesToHexString(bb);
                            resValueStr = new String(bb, StandardCharsets.UTF_8);
                            break;
                        }
                    }
                    BuglyLog.e(tag2, "序列号和设备类型编码值：" + resValueStr + "------" + val);
                    // For example, a 25-byte input was written as its first 20 bytes. A 20-byte
                    // reply with no zero is then compared whole against the input cut to 20 bytes,
                    // so it matches.
                    byte[] valBytes = val.getBytes(StandardCharsets.UTF_8);
                    String inputValHexStr = ByteUtils.bytesToHexString(Arrays.copyOf(valBytes, Math.min(valBytes.length, buffer.length)));
                    // The match is on the hex of the bytes read back up to the first zero (or the
                    // whole block when there is none) against the hex of the UTF-8 input, cut to
                    // the block length. For example, input "AB" (4142) matches a
                    // register block that starts 41 42 00.
                    if (!TextUtils.isEmpty(resValueHexStr) && inputValHexStr.equals(resValueHexStr)) {
                        if ("SN序列号".equals(key)) {
                            if (TextUtils.isEmpty(resValueStr)) {
                                deviceSnValueText.setText(getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                            } else {
                                deviceSnValueText.setText(resValueStr.trim());
                                // 记录SN
                                BaseApp.getInstance().setPendingAddress(resValueStr.trim());
                            }
                        } else if ("设置机器型号".equals(key)) {
                            // The trimmed model name is passed through normalizeModelName before
                            // it is stored with setUserId.
                            String addr = resValueStr.trim();
                            addr = DeviceNameUtils.normalizeModelName(addr);
                            BaseApp.getInstance().setUserId(addr);
                        }
                        SettingUtils.showSetSuccess();
                    } else {
                        // A mismatch or a null reply is routed into this callback's own onFailure,
                        // which ignores the code and shows the generic failure.
                        onFailure(4);
                    }
                } else {
                    onFailure(4);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                SettingUtils.showSetFailed();
            }

            @Override
            public void onFinish() {
                // Closes the progress dialog opened in writeSnOrType, whether the check passed or
                // failed.
                dismissProgressDialog();
            }
        });
    }

    /**
     * 发送寄存器设置
     *
     * @param key 寄存器KEY
     * @param val 设置值16进制字符串
     */
    final void sendSettingCommand(String key, String val) {
        showProgressDialog(getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        // The hex string is turned into bytes; "00AA" gives two bytes, matching the last argument
        // of 1 under the half-length pattern of the other writes.
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, key, ByteUtils.hexStringToBytes(val), 1);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // Only the three-screen reset goes on to InitializationActivity. It is posted on
                // the handler after 1000 ms with request code 21, which onActivityResult watches
                // for a cancel.
                if ("储能/初始化三屏".equals(key)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InitializationActivity.start(SystemParamActivity.this, 21);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Writes three 2-byte values made by longToBytes: year, month and day, or hour, minute and
     * second. Calendar.MONTH counts from 0, hence the +1. For example, 14:30 picked with second 0
     * gives the values 14, 30 and 0, six bytes in all with 3 as the last argument.
     */
    private void writeDateOrTime(Calendar calendar, String operationName) {
        showProgressDialog(getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        byte[] dataBcd1;
        byte[] dataBcd2;
        byte[] dataBcd3;
        if ("储能/年".equals(operationName)) {
            dataBcd1 = ByteUtils.longToBytes(calendar.get(Calendar.YEAR), 2);
            dataBcd2 = ByteUtils.longToBytes(calendar.get(Calendar.MONTH) + 1, 2);
            dataBcd3 = ByteUtils.longToBytes(calendar.get(Calendar.DAY_OF_MONTH), 2);
        } else {
            dataBcd1 = ByteUtils.longToBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
            dataBcd2 = ByteUtils.longToBytes(calendar.get(Calendar.MINUTE), 2);
            dataBcd3 = ByteUtils.longToBytes(calendar.get(Calendar.SECOND), 2);
        }
        byte[] data = ByteUtils.concatAll(dataBcd1, dataBcd2, dataBcd3);
        byte[] sendData = ModbusUtils.buildOperationWriteFrame(context, operationName, data, 3);
        modbusClient.sendCommand(sendData, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The row text is updated from the picked calendar only after the device accepts
                // the write, not from a fresh read.
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                if ("储能/年".equals(operationName)) {
                    TextView dateText = (TextView) setDateLayout.getChildAt(1);
                    dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
                } else {
                    TextView timeText = (TextView) setTimeLayout.getChildAt(1);
                    timeText.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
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
        // 清除所有消息
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result reopens the edit dialog with the scanned text, under the title that picks
        // the matching write in writeSnOrType.
        if (requestCode == requestCodeSn && resultCode == RESULT_OK) {
            String sn = data.getStringExtra("sn");
            showEditSnDialog(getStringById(R.string.I18N_COMMON_S_N), sn);
        } else if (requestCode == requestCodeDeviceType && resultCode == RESULT_OK) {
            String deviceType = data.getStringExtra("type");
            showEditSnDialog(getStringById(R.string.I18N_COMMON_DEVICE_TYPE), deviceType);
        } else if (requestCode == 21 && resultCode == RESULT_CANCELED) {
            if (BaseApp.getInstance() != null && BaseApp.getInstance().getBluetooth().isConnected()) {
                BaseApp.getInstance().resetConnection();
                BaseApp.getInstance().getBluetooth().closeBluetoothGatt();
            }
        }
    }
}
