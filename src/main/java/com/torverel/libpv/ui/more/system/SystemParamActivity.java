/*
 * Reads and edits a connected device's system parameters through Modbus frames sent over
 * AES128ModbusClient, and shows them in a pull-to-refresh settings screen. onCreate finds the
 * views, sets row visibility and version command names from the stored user level, then posts
 * message 0 to the handler. The handler reads one parameter per message, and each reply's onFinish
 * posts the next message, so the reads run strictly one after another. The swipe container's tag
 * is a Boolean busy flag that this chain and the pull listener share. Clicks pass through
 * FastClickFilterAspect and reach handleViewClick, which opens pickers and dialogs and calls the
 * write helpers. Serial number, device type and switch writes are each confirmed by reading the
 * value back.
 */
package com.torverel.libpv.ui.more.system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.kyleduo.switchbutton.SwitchButton;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.Operation;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.utils.ValueFormatter;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.EditSnDialog;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libpv.R;
import com.torverel.libpv.ui.main.InitializationActivity;
import com.torverel.libpv.util.DeviceNameUtil;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * @desc：系统参数
 */
public class SystemParamActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static join point describing onClick(View). It is built once in the static initializer by
     * initClickJoinPoint and reused by every onClick call.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart onClickJoinPoint = null;

    /**
     * Tag for the BuglyLog line in readDeviceParam, taken from the runtime class's simple name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * 设备管理类
     */
    private BaseApp deviceManager = BaseApp.getInstance();

    /**
     * Every read and write frame in this class goes through this client. It is created in
     * applyUserLevel, so no handler message may run before onCreate has reached that call.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Operation looked up under the total generation compensation name. Message 16 uses it to
     * format the reply and to supply the displayed unit.
     */
    private Operation operation;
    private NavigationBar navigationBar;

    /**
     * Rows whose child at index 1 is the TextView holding the value; the refresh steps and
     * writeDateTime cast getChildAt(1) to TextView.
     */
    private ViewGroup setDateLayout, setTimeLayout, diShutdownLayout;
    /**
     * Rows whose tag carries the current value: the compensate row holds the formatted String, and
     * the control row holds the int option code from the read or the select dialog.
     */
    ViewGroup compensateLayout, controlModelLayout;
    private TextView deviceTypeLabel, deviceTypeValue, deviceSnLabel, deviceSnValue, romText, restoreText, resetText,
            afdSelfTestText, editTypeText, editSnText, firmwareVersionText, restartText;
    private ImageView restartIcon,afdSelfTestIcon, diShutdownIcon, resetIcon, controlModelIcon, exhibitionIcon, historyLogIcon;
    private VerticalSwipeRefreshLayout swipeContainer;
    private SwitchButton diSwitch, exhibitionSwitch;
    LinearLayout historyLogLayout;
    private LinearLayout exhibitionModeLayout;

    // 构件版本号
    private String versionText = "";
    // 构件版本
    private String mainVersionCommand;
    /**
     * Operation names for the three version reads, chosen by user level in applyUserLevel;
     * pvdVersionCommand is only set when userLevel is above 3.
     */
    private String dspVersionCommand;
    private String pvdVersionCommand;

    /**
     * Level read from preferences in applyUserLevel. Levels of 3 or more unlock maintenance rows,
     * exactly 4 unlocks editing, AFD test and exhibition mode, and any level above 3 adds the
     * third version read.
     */
    private int userLevel;

    /**
     * Hold the device date and time; message 10 fills them from the device clock, and the pickers
     * replace them before writeDateTime sends them.
     */
    Calendar selectedDate;
    Calendar selectedTime;

    /**
     * Shared by two sequences. The AFD poll (message 80) counts up to 4 re-polls, and
     * writeDeviceParam counts up to 2 re-sends. startAfdSelfTest and the edit dialog's confirm
     * each reset it to 0, so the two must not run at the same time.
     */
    private int retryCount = 0;
    /**
     * Set by the handler when an AFD poll arrives while the activity is not resumed; onResume
     * clears it and posts message 80 again, so the self-test result is still fetched.
     */
    private boolean afdPollPending;
    /**
     * Request codes for the QR scan screen; onActivityResult uses them to decide whether the
     * scanned text refills the serial number dialog or the device type dialog.
     */
    private static int SN_SCAN_REQUEST_CODE = 104;
    private static int TYPE_SCAN_REQUEST_CODE = 105;

    /*
     * 依次读取各项参数，每一步完成后发送下一条消息
     * **/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Each case sends one frame, and the callback's onFinish posts the next message, so the
        // chain advances after failures too. Order: 0, 10, 16, then 19, 20 and 21 only while those
        // rows are visible, then 30 and 40, then 41 only while the DI row is visible, then 50 and
        // 60, and 70 only when userLevel is above 3. Message 80 is a separate polling loop.
        @Override
        public void handleMessage(Message msg) {
            // 不在前台时停止刷新
            if (!isResumed) {
                // An AFD self-test poll is held and sent again on resume.
                if (msg.what == 80) {
                    afdPollPending = true;
                }
                // Clearing both the spinner and the busy tag lets a later pull start the chain
                // again, because onRefresh ignores pulls while the tag is true. Refresh steps
                // dropped here are not resumed by onResume.
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                return;
            }
            /** 蓝牙未连接时停止刷新并提示 */
            if (!deviceManager.getBluetooth().isConnected()) {
                // Stops the chain at whichever step finds the link down; rows already read keep
                // their values.
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                showCenterToast(
                        ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            byte[] command;
            switch (msg.what) {
                // Reads the AFD result after startAfdSelfTest's write succeeded. Reply 2 means
                // passed and 3 means failed; any other value is polled again 2000 ms later.
                case 80:
                    command = ModbusUtils.buildOperationReadFrame(context, "AFD自检结果");
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                int result = ByteUtils.bytesToInt(buffer);
                                if (result == 2 ) {
                                    dismissProgressDialog();
                                    retryCount = 0;
                                    showToast(ResourceStrings.getStringById(R.string.I18N_COMMON_PULL_ARC_SELF_TESTING_SUCCESSED));
                                } else if (result == 3) {
                                    dismissProgressDialog();
                                    retryCount = 0;
                                    showToast(ResourceStrings.getStringById(R.string.I18N_COMMON_PULL_ARC_SELF_TESTING_FAILED));
                                } else if (retryCount < 4) {
                                    // retryCount goes 0, 1, 2, 3, 4 across re-polls, so the fifth
                                    // reply without a final result shows the timeout toast: five
                                    // reads spread over about 8 seconds of delay.
                                    retryCount ++;
                                    handler.sendEmptyMessageDelayed(80,2000);
                                } else {
                                    retryCount = 0;
                                    dismissProgressDialog();
                                    showLongToast(R.string.I18N_COMMON_PULL_ARC_SELF_TESTING_TIMEOUT);
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            dismissProgressDialog();
                            SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_AFD_SELF_TEST), modbusCode);
                        }
                        @Override
                        public void onFinish() {
                            // Every poll clears the spinner and busy tag, so AFD polling never
                            // leaves pull-to-refresh blocked.
                            swipeContainer.setRefreshing(false);
                            swipeContainer.setTag(false);
                        }
                    });
                    break;
                case 0:
                    // Step 0 only raises the spinner and the busy flag, then starts the reads at
                    // message 10.
                    swipeContainer.setRefreshing(true);
                    swipeContainer.setTag(true);
                    handler.sendEmptyMessage(10);
                    break;
                case 10:
                    // 系统日期
                    command = ModbusUtils.buildOperationReadFrameWithLength(context, "年", 6);
                    // Reads 6 registers starting at the year register and decodes them as a BCD
                    // date-time. One reply fills both the date row and the time row, and the value
                    // is also handed to BaseApp through setServerTime.
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                selectedDate = DateUtil.parseBcdDateTime(buffer);
                                selectedTime = DateUtil.parseBcdDateTime(buffer);
                                deviceManager.setServerTime(selectedDate);
                                ((TextView) setDateLayout.getChildAt(1)).setText(
                                        new SimpleDateFormat("yyyy-MM-dd").format(selectedDate.getTime()));
                                ((TextView) setTimeLayout.getChildAt(1)).setText(
                                        new SimpleDateFormat("HH:mm").format(selectedTime.getTime()));
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_SET_DATE), modbusCode);
                        }
                        @Override
                        public void onFinish() {
                            // Posted from onFinish so the compensation read follows whether or not
                            // the clock read succeeded.
                            handler.sendEmptyMessage(16);
                        }
                    });
                    break;
            case 16:
                // 总发电量补偿
                command = ModbusUtils.buildOperationReadFrame(context, "总发电量补偿");
                // The row shows the ValueFormatter result, passed through NumberFormatUtils, plus
                // the operation's unit. The tag keeps the ValueFormatter string without the unit.
                modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(byte[] buffer) {
                        if (buffer != null) {
                            ((TextView) compensateLayout.getChildAt(1)).setText(
                                    NumberFormatUtils.formatNumberString(ValueFormatter.formatValue(operation, "总发电量补偿", buffer)) + operation.getUnit());
                            compensateLayout.setTag(ValueFormatter.formatValue(operation, "总发电量补偿", buffer));
                        }
                    }
                    @Override
                    public void onFailure(int modbusCode) {
                        SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_SET_TOTAL_POWER), modbusCode);
                    }
                    @Override
                    public void onFinish() {
                        // The next step depends on current visibility, which applyUserLevel set
                        // and earlier reads may have changed. Skipping hidden rows keeps
                        // level-restricted registers from being read.
                        if (historyLogLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(19);
                        } else if (exhibitionModeLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(20);
                        } else if (controlModelLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(21);
                        } else {
                            handler.sendEmptyMessage(30);
                        }
                    }
                });
                break;
            case 19:
                // 历史记录存储周期
                byte[] commandBytes19 = ModbusUtils.buildOperationReadFrame(context, "历史记录存储周期");
                modbusClient.sendCommand(commandBytes19, new ModbusClient.OnBufferCompleteCallback() {
                    @Override
                    public void onSuccess(byte[] buffer) {
                        if (buffer != null ) {
                            // The variable named year holds the option code. A code of 0xFFFF, a
                            // code with no matching option, or a userLevel below 3 hides the row.
                            // Once the row is hidden, later chains skip message 19, because
                            // message 16 checks this row's visibility.
                            int year = ByteUtils.bytesToInt(buffer);
                            historyLogLayout.setTag(year);
                            TextView textView19 = (TextView)historyLogLayout.getChildAt(1);
                            SelectOption selectOption = ModbusUtils.findSelectOption(context, "历史记录存储周期", year);
                            if (year != 0xFFFF && selectOption != null && userLevel >= 3) {
                                historyLogLayout.setVisibility(View.VISIBLE);
                                textView19.setText(selectOption.getName());
                                historyLogIcon.setVisibility(View.VISIBLE);
                            } else {
                                historyLogLayout.setVisibility(View.GONE);
                                historyLogIcon.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int modbusCode) {
                        SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_HISTORY_LOG_STORAGE_PERIOD), modbusCode);
                    }

                    @Override
                    public void onFinish() {
                        if (exhibitionModeLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(20);
                        } else if (controlModelLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(21);
                        } else {
                            handler.sendEmptyMessage(30);
                        }
                    }
                });
                break;
                case 20:
                    // 启动展会模式
                    byte[] commandBytes20 = ModbusUtils.buildOperationReadFrame(context, "启动展会模式");
                    modbusClient.sendCommand(commandBytes20, new ModbusClient.OnBufferCompleteCallback() {
                    @Override
                    public void onSuccess(byte[] buffer) {
                        // Exactly 2 bytes are expected. 0xAA means the mode is on: the row is
                        // shown and the switch checked. 0x55 means off, and the row is shown only
                        // for userLevel 4 and up. Any other value hides the row, and a reply of
                        // another length is reported through onFailure with code 1.
                        if (buffer != null && buffer.length == 2) {
                            int value = ByteUtils.bytesToInt(buffer);
                            if (0xAA == value || (0x55 == value && userLevel >= 4)) {
                                exhibitionModeLayout.setVisibility(View.VISIBLE);
                                exhibitionIcon.setVisibility(View.VISIBLE);
                                exhibitionSwitch.setChecked(0xAA == value);
                            } else {
                                exhibitionModeLayout.setVisibility(View.GONE);
                                exhibitionIcon.setVisibility(View.GONE);
                            }
                        } else {
                            onFailure(1);
                        }
                    }
                    @Override
                    public void onFailure(int modbusCode) {
                        SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_START_THE_EXHIBITION_MODE), modbusCode);
                    }
                    @Override
                    public void onFinish() {
                        if (controlModelLayout.getVisibility() == View.VISIBLE) {
                            handler.sendEmptyMessage(21);
                        } else {
                            handler.sendEmptyMessage(30);
                        }
                    }
                });
                break;
            case 21:
                // Reads the local/remote control option. A code of 0xFFFF or an unknown code shows
                // the uninitialized text, but the row stays visible either way. The tag keeps the
                // raw code for the select dialog.
                byte[] commandBytes21 = ModbusUtils.buildOperationReadFrame(context, "本地/远程控制");
                modbusClient.sendCommand(commandBytes21, new ModbusClient.OnBufferCompleteCallback() {
                    @Override
                    public void onSuccess(byte[] buffer) {
                        if (buffer != null) {
                            int year = ByteUtils.bytesToInt(buffer);
                            controlModelLayout.setTag(year);
                            TextView textView21 = (TextView)controlModelLayout.getChildAt(1);
                            SelectOption selectOption1 = ModbusUtils.findSelectOption(context, "本地/远程控制", year);
                            if (year != 0xFFFF && selectOption1 != null) {
                                textView21.setText(selectOption1.getName());
                            } else {
                                textView21.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                            }
                        }
                    }
                    @Override
                    public void onFailure(int modbusCode) {
                        SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAM_CONTROL), modbusCode);
                    }
                    @Override
                    public void onFinish() {
                        handler.sendEmptyMessage(30);
                    }
                });
                break;
                case 30:
                    command = ModbusUtils.buildOperationReadFrame(context, "整机属性/机器型号");
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // The model text is decoded as UTF-8, trimmed and mapped through
                                // DeviceNameUtil. The display form is stored as BaseApp's user id,
                                // which the edit-type dialog later offers as its starting text.
                                String deviceType = new String(buffer, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(deviceType))
                                {
                                    deviceType = DeviceNameUtil.getDisplayModel(deviceType.trim());
                                    deviceTypeValue.setText(deviceType);
                                    BaseApp.getInstance().setUserId(deviceType);
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE), modbusCode);
                        }
                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(40);
                        }
                    });
                    break;
                case 40:
                    command = ModbusUtils.buildOperationReadFrame(context, "SN序列号");
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                String snCode = new String(buffer, StandardCharsets.UTF_8);
                                // The emptiness check runs before trim, so a reply of only spaces
                                // or control bytes passes it and then displays as empty text. A
                                // non-empty reply is stored through setPendingAddress, which
                                // pre-fills the edit-SN dialog.
                                if (TextUtils.isEmpty(snCode)) {
                                    deviceSnValue.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                } else {
                                    deviceSnValue.setText(snCode.trim());
                                    BaseApp.getInstance().setPendingAddress(snCode.trim());
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_S_N), modbusCode);
                        }
                        @Override
                        public void onFinish() {
                            // The DI read is skipped when the row is hidden, either because
                            // userLevel is below 3 or because an earlier read hid it.
                            if (diShutdownLayout.getVisibility() == View.VISIBLE) {
                                handler.sendEmptyMessage(41);
                            } else {
                                handler.sendEmptyMessage(50);
                            }
                        }
                    });
                    break;
                case 41:
                    // DI紧急停机功能
                   byte[] commandBytes41 = ModbusUtils.buildOperationReadFrame(context, "DI紧急停机功能");
                    modbusClient.sendCommand(commandBytes41, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            // Same rule as exhibition mode, except that a 0x55 (off) reply shows
                            // the row from userLevel 3. A reply of another length is reported with
                            // code 4.
                            if (buffer != null && buffer.length == 2) {
                                int state = ByteUtils.bytesToInt(buffer);
                                if (0xAA == state || (0x55 == state && userLevel >= 3)) {
                                    diShutdownIcon.setVisibility(View.VISIBLE);
                                    diShutdownLayout.setVisibility(View.VISIBLE);
                                    diSwitch.setChecked(0xAA == state);
                                } else {
                                    diShutdownLayout.setVisibility(View.GONE);
                                    diShutdownIcon.setVisibility(View.GONE);
                                }
                            } else {
                                onFailure(4);
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_DI_EMTERGENCY_SHUTDOWN), modbusCode);
                        }
                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(50);
                        }
                    });
                    break;
                case 50:
                    // Reset to a single space at the start of each version read, so a repeated
                    // refresh doesn't append to the previous text; steps 60 and 70 append to it.
                    versionText = " ";
                    command = ModbusUtils.buildOperationReadFrame(context, mainVersionCommand);
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                // Cuts the reply at the first zero byte found from index 1 onward.
                                // For example, bytes 'V','1',0,0 stop at index 2 and give "V1"; a
                                // reply with no zero byte is kept whole.
                                byte[] result = new byte[buffer.length];
                                for(int i=1;i < buffer.length;i++) {
                                    if (buffer[i] == 0x00) {
                                        result = new byte[i];
                                        break;
                                    }
                                }
                                // Step 50 only builds versionText; nothing is shown until step 60
                                // writes romText.
                                System.arraycopy(buffer, 0, result, 0, result.length);
                                String version = new String(result, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(version)) {
                                    versionText = " " + DeviceNameUtil.getShortName(context,version) + "\n ";

                                } else {
                                    versionText = " ";
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            // The failure label matches the label applyUserLevel gave
                            // firmwareVersionText: part number above level 3, firmware version
                            // otherwise.
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PART_NUMBER), modbusCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), modbusCode);
                            }
                        }
                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(60);
                        }
                    });
                    break;
                case 60:
                    //    DSP软件版本
                    command = ModbusUtils.buildOperationReadFrame(context, dspVersionCommand);
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                byte[] result = new byte[buffer.length];
                                for(int i=1;i < buffer.length;i++) {
                                    if (buffer[i] == 0x00) {
                                        result = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, result, 0, result.length);
                                String version = new String(result, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(version)) {
                                    versionText = versionText + DeviceNameUtil.getShortName(context,version) + "\n ";
                                    // An empty DSP version replaces the whole version display with
                                    // the uninitialized text, even when step 50 read a main
                                    // version.
                                    romText.setText(versionText);
                                } else {
                                    romText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PART_NUMBER), modbusCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), modbusCode);
                            }
                        }
                        @Override
                        public void onFinish() {
                            // The chain ends here for userLevel 3 or below, which keeps the unset
                            // pvdVersionCommand from reaching buildOperationReadFrame.
                            if (userLevel > 3) {
                                handler.sendEmptyMessage(70);
                            } else {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setTag(false);
                            }
                        }
                    });
                    break;
                case 70:
                    //    PVD软件版本
                    command = ModbusUtils.buildOperationReadFrame(context, pvdVersionCommand);
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer != null) {
                                byte[] result = new byte[buffer.length];
                                for(int i=1;i < buffer.length;i++) {
                                    if (buffer[i] == 0x00) {
                                        result = new byte[i];
                                        break;
                                    }
                                }
                                System.arraycopy(buffer, 0, result, 0, result.length);
                                String version = new String(result, StandardCharsets.UTF_8);
                                if (!TextUtils.isEmpty(version)) {
                                    // Appended as the last line without a trailing newline, unlike
                                    // steps 50 and 60.
                                    versionText = versionText + DeviceNameUtil.getShortName(context,version);
                                    romText.setText(versionText);
                                }
                            }
                        }
                        @Override
                        public void onFailure(int modbusCode) {
                            if (userLevel > 3) {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PART_NUMBER), modbusCode);
                            } else {
                                SettingUtils.showSetFailureToast(context, ResourceStrings.getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION), modbusCode);
                            }
                        }
                        @Override
                        public void onFinish() {
                            // Last step of the chain for higher levels; clearing the tag
                            // re-enables pull-to-refresh.
                            swipeContainer.setRefreshing(false);
                            swipeContainer.setTag(false);
                        }
                    });
                    break;
            }
        }

    };

    static {
        // Runs once when the class loads, so onClickJoinPoint exists before any click reaches
        // onClick.
        initClickJoinPoint();
    }

    // 为 onClick 创建切面连接点
    private static void initClickJoinPoint() {
        // The join point names the source file and class, and describes a public void onClick
        // taking a View parameter named view.
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("SystemParamActivity.java", SystemParamActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.more.system.SystemParamActivity", "android.view.View",
                        "view", "", "void"), 359);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews fills the fields, applyUserLevel needs those views and creates
        // the client, bindListeners attaches the click handlers, and only then is message 0
        // posted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_system_param);
        initViews();
        applyUserLevel();
        bindListeners();
        // onRefresh casts this tag to boolean, so it must hold a Boolean before any pull; setting
        // it to true also blocks pulls until the chain clears it.
        swipeContainer.setTag(true);
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sends an AFD poll that arrived while the activity was in the background.
        if (afdPollPending) {
            afdPollPending = false;
            handler.sendEmptyMessage(80);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued refresh steps, delayed AFD polls and the delayed InitializationActivity
        // launch so they don't run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result reopens the matching edit dialog with the scanned text as its starting
        // value; confirming the dialog writes it.
        if (requestCode == SN_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String sn = data.getStringExtra("sn");
            showEditDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_S_N), sn);
        } else if (requestCode == TYPE_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String type = data.getStringExtra("type");
            showEditDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE), type);
        } else if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
            // 初始化完成，无需处理
        } else if (requestCode == 21 && resultCode == Activity.RESULT_CANCELED) {
            // Code 21 is the request code sendResetCommand uses to start InitializationActivity.
            // If that screen is cancelled while the link is up, the connection is reset and the
            // GATT closed.
            if (BaseApp.getInstance() != null && BaseApp.getInstance().getBluetooth().isConnected()) {
                BaseApp.getInstance().resetConnection();
                BaseApp.getInstance().getBluetooth().closeBluetoothGatt();
            }
        }
    }

    /**
     * Finds every view, sets the row labels through SettingUtils, and starts both switches
     * unchecked until their reads arrive.
     */
    private void initViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);

        setDateLayout = findViewById(R.id.ll_set_date);
        SettingUtils.setStatusText(context,setDateLayout, R.string.I18N_COMMON_SET_DATE);
        setTimeLayout = findViewById(R.id.ll_set_time);
        SettingUtils.setStatusText(context,setTimeLayout, R.string.I18N_COMMON_SET_TIME);
        compensateLayout = findViewById(R.id.ll_set_compensate);
        SettingUtils.setStatusText(context,compensateLayout, R.string.I18N_COMMON_SET_TOTAL_POWER);
        controlModelLayout = findViewById(R.id.ll_control_model);
        SettingUtils.setStatusText(context,controlModelLayout, R.string.I18N_COMMON_SYSTEM_PARAM_CONTROL);
        deviceTypeLabel = findViewById(R.id.tv_device_type);
        deviceTypeLabel.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE));
        deviceTypeValue = findViewById(R.id.tv_device_type_value);

        deviceSnLabel = findViewById(R.id.tv_device_sn);
        deviceSnLabel.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_S_N));
        deviceSnValue = findViewById(R.id.tv_device_sn_value);

        romText = findViewById(R.id.tv_device_rom);

        restoreText = findViewById(R.id.tv_restore);

        resetText = findViewById(R.id.tv_reset);
        resetIcon = findViewById(R.id.iv_reset);

        restartText = findViewById(R.id.tv_restart);

        afdSelfTestText = findViewById(R.id.tv_AFD_self_test);
        afdSelfTestIcon = findViewById(R.id.iv_AFD_self_test);
        controlModelIcon = findViewById(R.id.iv_control_model);

        editTypeText = findViewById(R.id.tv_edit_type);
        editSnText = findViewById(R.id.tv_edit_sn);

        swipeContainer = findViewById(R.id.swipe_container);

        diShutdownIcon = findViewById(R.id.iv_di_emergency_shutdown);
        diShutdownLayout = findViewById(R.id.di_emergency_shutdown);
        diSwitch = findViewById(R.id.switch_button_di);
        // Unchecked until message 41 reports 0xAA.
        diSwitch.setChecked(false);

        restartIcon = findViewById(R.id.iv_device_restart);

        historyLogLayout = findViewById(R.id.ll_history_log_storage_period);
        SettingUtils.setStatusText(context, historyLogLayout, R.string.I18N_COMMON_HISTORY_LOG_STORAGE_PERIOD);
        exhibitionModeLayout = findViewById(R.id.start_exhibition_mode);
        exhibitionSwitch = findViewById(R.id.switch_button_exhibition);
        exhibitionSwitch.setChecked(false);

        exhibitionIcon = findViewById(R.id.iv_start_exhibition_mode);
        historyLogIcon = findViewById(R.id.iv_history_log_storage_period);

        firmwareVersionText = findViewById(R.id.tv_firmware_version);
    }

    /**
     * Sets the swipe colors, creates the Modbus client, loads the compensation operation, applies
     * user-level visibility and picks the version command names. It must run before the first
     * handler message.
     */
    private void applyUserLevel() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        modbusClient = new AES128ModbusClient(this);

        // A null lookup falls back to a blank Operation, so message 16 always has a non-null
        // operation to format with.
        operation = ModbusUtils.findOperation(context, "总发电量补偿");
        if (null == operation) {
            operation = new Operation();
        }
        // 权限判断
        userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        // Levels 3 and up show reset, control, DI, restart and history rows. The refresh chain
        // later uses this visibility to decide which reads to run.
        if (userLevel >= 3) {
            resetIcon.setVisibility(View.VISIBLE);
            resetText.setVisibility(View.VISIBLE);
            controlModelIcon.setVisibility(View.VISIBLE);
            controlModelLayout.setVisibility(View.VISIBLE);
            diShutdownIcon.setVisibility(View.VISIBLE);
            diShutdownLayout.setVisibility(View.VISIBLE);
            restartText.setVisibility(View.VISIBLE);
            restartIcon.setVisibility(View.VISIBLE);

            historyLogLayout.setVisibility(View.VISIBLE);
            historyLogIcon.setVisibility(View.VISIBLE);
            // Only exactly 4 unlocks editing, AFD test and exhibition mode, so a level above 4
            // keeps these hidden while still getting the part-number reads below.
            if (4 == userLevel) {
                editTypeText.setVisibility(View.VISIBLE);
                afdSelfTestText.setVisibility(View.VISIBLE);
                afdSelfTestIcon.setVisibility(View.VISIBLE);
                editSnText.setVisibility(View.VISIBLE);
                exhibitionModeLayout.setVisibility(View.VISIBLE);
                exhibitionIcon.setVisibility(View.VISIBLE);
            } else {
                editTypeText.setVisibility(View.GONE);
                afdSelfTestText.setVisibility(View.GONE);
                afdSelfTestIcon.setVisibility(View.GONE);
                editSnText.setVisibility(View.GONE);
                exhibitionModeLayout.setVisibility(View.GONE);
                exhibitionIcon.setVisibility(View.GONE);
            }
        } else {
            resetIcon.setVisibility(View.GONE);
            resetText.setVisibility(View.GONE);
            controlModelIcon.setVisibility(View.GONE);
            controlModelLayout.setVisibility(View.GONE);
            editSnText.setVisibility(View.GONE);
            editTypeText.setVisibility(View.GONE);
            afdSelfTestText.setVisibility(View.GONE);
            afdSelfTestIcon.setVisibility(View.GONE);
            editSnText.setVisibility(View.GONE);
            diShutdownIcon.setVisibility(View.GONE);
            diShutdownLayout.setVisibility(View.GONE);
            restartText.setVisibility(View.GONE);
            restartIcon.setVisibility(View.GONE);

            historyLogLayout.setVisibility(View.GONE);
            exhibitionModeLayout.setVisibility(View.GONE);
            exhibitionIcon.setVisibility(View.GONE);
            historyLogIcon.setVisibility(View.GONE);
        }

        // Above level 3, three version registers are read and the row is labelled part number;
        // otherwise two are read and pvdVersionCommand stays null, which matches the level check
        // in step 60.
        if (userLevel > 3) {
            firmwareVersionText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PART_NUMBER));
            mainVersionCommand = "LCD固件版本1";
            dspVersionCommand = "MDSP固件版本2";
            pvdVersionCommand = "PVD固件版本4";
        } else {
            firmwareVersionText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_FIRMWARE_VERSION));
            mainVersionCommand = "ARM软件版本";
            dspVersionCommand = "DSP软件版本";
        }
    }

    /**
     * Attaches the back handler, routes every clickable row, button and switch to onClick, and
     * starts the refresh chain on pull.
     */
    private void bindListeners() {
        // navigation bar click listener
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                // The left navigation button finishes the screen with RESULT_OK.
                if (position == NavigationBar.Position.LEFT) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT});

        setDateLayout.setOnClickListener(this);
        setTimeLayout.setOnClickListener(this);
        compensateLayout.setOnClickListener(this);
        controlModelLayout.setOnClickListener(this);

        restoreText.setOnClickListener(this);
        resetText.setOnClickListener(this);
        restartText.setOnClickListener(this);

        afdSelfTestText.setOnClickListener(this);
        editSnText.setOnClickListener(this);
        editTypeText.setOnClickListener(this);
        diSwitch.setOnClickListener(this);
        historyLogLayout.setOnClickListener(this);
        exhibitionSwitch.setOnClickListener(this);

        // 设置下拉刷新的监听
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while the chain runs is ignored; otherwise the flag is raised here,
                // before message 0 arrives.
                if ((boolean) swipeContainer.getTag()) {
                    return;
                }
                swipeContainer.setTag(true);
                handler.sendEmptyMessage(0);
            }
        });
    }

    // 点击事件经切面过滤后交给 handleViewClick 处理
    @Override
    public void onClick(View v) {
        // Builds the runtime join point with this activity as both caller and target and the view
        // as its argument. The activity, view and join point are then wrapped in
        // SystemParamClickJoinPoint and handed to FastClickFilterAspect's filter; the click
        // handling itself lives in handleViewClick.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(onClickJoinPoint, this, this, v);
        FastClickFilterAspect.getInstance().filterRunSystemClick(new SystemParamClickJoinPoint(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Static, with the activity passed explicitly, so every field goes through activity. The SN
     * and type branches pre-fill the edit dialog from the values steps 40 and 30 stored in
     * BaseApp. The switch branches pass the switch to setSwitchCommand with its already-flipped
     * state.
     */
    static final void handleViewClick(SystemParamActivity activity, View v, org.aspectj.lang.JoinPoint joinPoint) {
        // Clicks are refused while a refresh is running.
        if (activity.swipeContainer != null && activity.swipeContainer.isRefreshing()) {
            activity.swipeContainer.setTag(true);
            // A SwitchButton has already changed state by the time the click arrives, so the
            // switch is flipped back to match the device.
            if (v.getId() == activity.diSwitch.getId() || v.getId() == activity.exhibitionSwitch.getId()) {
                ((SwitchButton) v).setChecked(!((SwitchButton) v).isChecked());
            }
            activity.showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }
        // The date picker shows only the year, month and day columns, limited to years 2000
        // through 2099. The selection is written with the year unit.
        if (v.getId() == activity.setDateLayout.getId()) {
            //系统日期
            boolean[] type = new boolean[]{true, true, true, false, false, false};
            // The picker opens at the phone's current date, not the device date read in step 10.
            TimePickerView dateTimePickerView = PickerUtils.createTimePickerWithRange(activity.context, 2000, 2099, type, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // 选中事件回调
                    activity.selectedDate = Calendar.getInstance();
                    activity.selectedDate.setTime(date);
                    activity.writeDateTime(activity.selectedDate, "年");
                }
            });
            dateTimePickerView.setDate(Calendar.getInstance());
            dateTimePickerView.show();
        } else if (v.getId() == activity.setTimeLayout.getId()) {
            //系统时间
            boolean[] type = new boolean[]{false, false, false, true, true, false};
            // The time picker shows only the hour and minute columns; the selection is written
            // with the hour unit "时".
            TimePickerView timePickerView = PickerUtils.createTimePicker(activity.context, type, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // 选中事件回调
                    activity.selectedTime = Calendar.getInstance();
                    activity.selectedTime.setTime(date);
                    activity.writeDateTime(activity.selectedTime, "时");
                }
            });
            // This static field of the picker library is set before the picker is shown, and it
            // applies to every WheelTime instance.
            com.bigkoo.pickerview.view.WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timePickerView.show();
        } else if (v.getId() == activity.compensateLayout.getId()) {
            //总发电量补偿
            final String title = "总发电量补偿";
            // The confirmed value is stored as the compensate row's tag, replacing the String that
            // step 16 put there.
            SettingUtils.showEditDialog(activity.context, v, title, new SettingUtils.EditCallback() {
                @Override
                public void onEdited(boolean isConfirm, String value, String unit) {
                    if (isConfirm) {
                        activity.compensateLayout.setTag(value);
                    }
                }
            });
        } else if (v.getId() == activity.controlModelLayout.getId()) {
            //本地/远程控制
            final String title1 = "本地/远程控制";
            // The confirmed option code is stored as the control row's int tag.
            SettingUtils.showSelectDialog(activity.context, v, title1, new SettingUtils.SelectCallback() {
                @Override
                public void onSelected(boolean isConfirm, String text, int tag) {
                    if (isConfirm) {
                        activity.controlModelLayout.setTag(tag);
                    }
                }
            });

        } else if (v.getId() == activity.restoreText.getId()) {
            //恢复出厂值
            new PromptDialog(activity.context, ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_MSG),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isConfirm, int position) {
                            // Restore, reset and restart each use a warning dialog and then write
                            // 00AA to the named operation through sendResetCommand.
                            if (isConfirm) {
                                activity.sendResetCommand("恢复出厂值", "00AA");
                            }
                        }
                    }).show();
        } else if (v.getId() == activity.resetText.getId()) {
            //恢复初始三屏
            new PromptDialog(activity.context, ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_RESET),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isConfirm, int position) {
                            if (isConfirm) {
                                activity.sendResetCommand("恢复初始三屏", "00AA");
                            }
                        }
                    }).show();
        } else if (v.getId() == activity.restartText.getId()) {
            //液晶重启使能
            new PromptDialog(activity.context, ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAM_DIALOG_RESTART),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isConfirm, int position) {
                            if (isConfirm) {
                                activity.sendResetCommand("液晶重启使能", "00AA");
                            }
                        }
                    }).show();
        } else if (v.getId() == activity.afdSelfTestText.getId()) {
            //AFD自检使能
            new PromptDialog(activity.context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_PERFORM_PULL_ARC_SELF_TESTING),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isConfirm, int position) {
                            if (isConfirm) {
                                // Confirming starts the self-test write and the result polling.
                                activity.startAfdSelfTest("AFD自检使能");
                            }
                        }
                    }).show();
        } else if (v.getId() == activity.editSnText.getId()) {
            //设备序列号
            activity.showEditDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_S_N), BaseApp.getInstance().getPendingAddress());
        } else if (v.getId() == activity.editTypeText.getId()) {
            //设备类型
            activity.showEditDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE), BaseApp.getInstance().getUserId());
        } else if (v.getId() == activity.diSwitch.getId()) {
            //DI紧急停机功能
            activity.setSwitchCommand("DI紧急停机功能", activity.diSwitch);
        } else if (v.getId() == activity.exhibitionSwitch.getId()) {
            //启动展会模式
            activity.setSwitchCommand("启动展会模式", activity.exhibitionSwitch);
        } else if (v.getId() == activity.historyLogLayout.getId()) {
            //历史记录存储周期
            SettingUtils.showSelectDialog(activity.context, v, "历史记录存储周期", new SettingUtils.SelectCallback() {
                // Stores the chosen storage period option code as the history row's tag.
                @Override
                public void onSelected(boolean isConfirm, String text, int tag) {
                    if (isConfirm) {
                        activity.historyLogLayout.setTag(tag);
                    }
                }
            });
        }
    }

    /**
     * 启动AFD自检
     */
    final void startAfdSelfTest(String name) {
        // Resets the shared counter so message 80 counts its re-polls from zero. The progress
        // dialog opened here stays up through polling and closes only on a final result, timeout
        // or failure.
        retryCount = 0;
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PULL_ARC_SELF_TESTING_IN), false);
        // Writes 00AA into one register of the named operation.
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, name, ByteUtils.hexStringToBytes("00AA"), 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A successful write starts the result polling at message 80.
                handler.sendEmptyMessage(80);
            }
            @Override
            public void onFailure(int modbusCode) {
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * @param title 对话框标题
     */
    private void showEditDialog(final String title, String value) {
        // Edit dialog for the serial number or the device type; the title, compared with the
        // localized SN label, decides which field is written.
        EditSnDialog dialog = new EditSnDialog(context,
                title, value,
                new EditSnDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isConfirm, String text) {
                        if (isConfirm) {
                            retryCount = 0;
                            writeDeviceParam(title, text);
                        }
                    }

                    @Override
                    public void onScanClick() {
                        ContextHolder.requestPermission(SystemParamActivity.this, Manifest.permission.CAMERA, new ContextHolder.PermissionCallback() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // Any title other than the localized SN label uses the type
                                // request code.
                                int requestCode = ResourceStrings.getStringById(R.string.I18N_COMMON_S_N).equals(title) ? SN_SCAN_REQUEST_CODE : TYPE_SCAN_REQUEST_CODE;
                                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/LibBleBase/ScanQRCodeActivity")
                                        .navigation(SystemParamActivity.this, requestCode);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {

                            }
                        });

                    }
                }
        );
        dialog.show();
    }

    /***
     * 写设备序列号或设备类型
     *
     * @param paramName  参数名称
     * @param paramValue 参数值
     */
    private void writeDeviceParam(final String paramName, final String paramValue) {
        // Stays empty if paramName matches neither label.
        byte[] command = new byte[0];
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        setProgressDialogCancelable(false);
        // The serial number is encoded as UTF-8 into a zero-padded 20-byte field of 10 registers.
        // For example, "AB12" fills 4 bytes and leaves 16 zeros, and text longer than 20 bytes is
        // cut at 20.
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_S_N).equals(paramName)) {
            byte[] resultByte = new byte[20];
            byte[] snByte = paramValue.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(snByte, 0, resultByte, 0,
                    snByte.length < 20 ? snByte.length : 20);
            // The device type uses a 16-byte field written as 8 registers, padded and cut the same
            // way.
            command = ModbusUtils.buildOperationWriteFrame(context, "SN序列号", resultByte, 10);
        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE).equals(paramName)) {
            byte[] resultByte = new byte[16];
            byte[] apnByte = paramValue.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(apnByte, 0, resultByte, 0,
                    apnByte.length < 16 ? apnByte.length : 16);
            command = ModbusUtils.buildOperationWriteFrame(context, "设置机器型号", resultByte, 8);
        }
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A reported write success is confirmed by reading the field back; the progress
                // dialog stays up until readDeviceParam finishes.
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_S_N).equals(paramName)) {
                    readDeviceParam("SN序列号", paramValue);
                } else if(ResourceStrings.getStringById(R.string.I18N_COMMON_DEVICE_TYPE).equals(paramName)) {
                    readDeviceParam("设置机器型号", paramValue);
                }
            }
            @Override
            public void onFailure(int modbusCode) {
                // Each failure lowers the MTU to 20 and repeats the whole write. retryCount goes
                // 0, 1, 2, so there are three attempts in total before the failure is shown.
                if (retryCount < 2) {
                    modbusClient.setMtu(20);
                    retryCount++;
                    writeDeviceParam(paramName, paramValue);
                } else {
                    dismissProgressDialog();
                    SettingUtils.showSetFailure(context, paramName, modbusCode);
                }
            }
            @Override
            public void onFinish() {

            }
        });
    }

    /***
     * 读设备序列号或设备类型
     *
     * @param paramName  参数名称
     */
    private void readDeviceParam(final String paramName, final String snValue) {
        // Reads a field back and compares it with the value just written; the typed value arrives
        // as snValue.
        byte[] command = ModbusUtils.buildOperationReadFrame(context, paramName);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    // Without a zero byte, resultString and deviceString cover the whole reply.
                    String resultString = new String(buffer, StandardCharsets.UTF_8);
                    // deviceString holds the whole reply unless the reply contains a zero byte.
                    String deviceString = ByteUtils.bytesToHexString(buffer);
                    // 截取到第一个 0 字节为止
                    for (int i = 0; i < buffer.length; i++) {
                        if (buffer[i] == 0x00){
                            byte[] resultByte = new byte[i];
                            System.arraycopy(buffer, 0, resultByte, 0, i);
                            deviceString = ByteUtils.bytesToHexString(resultByte);
                            resultString = new String(resultByte, StandardCharsets.UTF_8);
                            break;
                        }
                    }

                    BuglyLog.e(logTag, "序列号和设备类型编码值：" + resultString + "------"+ snValue);
                    // The typed value goes through the same UTF-8 encoding and field-length cut as
                    // the write (20 bytes for SN, 16 for type), and both sides pass through
                    // bytesToHexString. "AB12" therefore gives matching hex on both sides.
                    byte[] snBytes = snValue.getBytes(StandardCharsets.UTF_8);
                    int fieldLength = "SN序列号".equals(paramName) ? 20 : 16;
                    String snTag = ByteUtils.bytesToHexString(Arrays.copyOf(snBytes, Math.min(snBytes.length, fieldLength)));
                    // An empty trimmed reply always fails, even when the typed value is also
                    // empty.
                    if (!TextUtils.isEmpty(deviceString) && snTag.equals(deviceString)) {
                        if ("SN序列号".equals(paramName)) {
                            if (TextUtils.isEmpty(resultString)) {
                                deviceSnValue.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                            } else {
                                deviceSnValue.setText(resultString.trim());
                                BaseApp.getInstance().setPendingAddress(resultString.trim());
                            }
                        } else if ("设置机器型号".equals(paramName)) {
                            resultString = DeviceNameUtil.getDisplayModel(resultString.trim());
                            deviceTypeValue.setText(resultString);
                            BaseApp.getInstance().setUserId(resultString);
                        }
                        // Success is shown only after the value read back matches.
                        SettingUtils.showSetSuccess();
                    } else {
                        // A mismatch or empty reply goes to onFailure here, which shows the
                        // generic failed toast; onFinish still closes the progress dialog.
                        onFailure(4);
                    }
                } else {
                    onFailure(4);
                }
            }
            @Override
            public void onFailure(int modbusCode) {
                SettingUtils.showSetFailed();
            }
            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /***
     * 发送复位指令
     *
     * @param commandName 指令名称
     * @param commandCode 指令码
     */
    final void sendResetCommand(final String commandName, String commandCode) {
        // Writes the command code into one register of the named operation, shows a toast on the
        // result, and closes the progress dialog in onFinish.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, commandName, ByteUtils.hexStringToBytes(commandCode), 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // Only the initial-screens reset goes on to reopen InitializationActivity.
                if ("恢复初始三屏".equals(commandName)) {
                    //调用初始化界面
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Started after a 1000 ms delay through the handler, so onDestroy can
                            // cancel it. Request code 21 links its result to the connection reset
                            // in onActivityResult.
                            InitializationActivity.start(SystemParamActivity.this, 21);
                        }
                    }, 1000);
                }
            }
            @Override
            public void onFailure(int modbusCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }
            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /***
     * 写系统日期、系统时间
     *
     * @param calendar 日期、时间对象
     * @param unit     日期、时间单位
     */
    private void writeDateTime(final Calendar calendar, final String unit) {
        // Writes three 2-byte values into 3 registers starting at the register named by unit:
        // year, month and day for "年", and hour, minute and second otherwise.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));

        // 3个数据位
        byte[] one;
        byte[] two;
        byte[] three;
        if ("年".equals(unit)) {
            // Calendar months count from 0, so the +1 turns March, index 2, into 3 before it is
            // written.
            one = ByteUtils.longToBytes(calendar.get(Calendar.YEAR), 2);
            two = ByteUtils.longToBytes((calendar.get(Calendar.MONTH) + 1), 2);
            three = ByteUtils.longToBytes(calendar.get(Calendar.DAY_OF_MONTH), 2);
        } else {
            // The seconds value is whatever the picker's Date carries; the time picker shows no
            // seconds column.
            one = ByteUtils.longToBytes(calendar.get(Calendar.HOUR_OF_DAY), 2);
            two = ByteUtils.longToBytes(calendar.get(Calendar.MINUTE), 2);
            three = ByteUtils.longToBytes(calendar.get(Calendar.SECOND), 2);
        }
        // Concatenating one, two and three gives 6 bytes, which match the 3-register count passed
        // to buildOperationWriteFrame.
        byte[] registerValue = ByteUtils.concatAll(one, two, three);
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, unit, registerValue, 3);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // Only the displayed row is updated; the device value is not read back.
                if ("年".equals(unit)) {
                    ((TextView) setDateLayout.getChildAt(1)).setText(
                            new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
                } else {
                    ((TextView) setTimeLayout.getChildAt(1)).setText(
                            new SimpleDateFormat("HH:mm").format(calendar.getTime()));
                }
            }

            @Override
            public void onFailure(int modbusCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /***
     * 写开关命令
     * @param commandName 指令名称
     */
    private void setSwitchCommand(final String commandName, final SwitchButton switchButton) {
        // Captured after the tap has already flipped the switch, so checked is the state being
        // requested: 00AA for on, 0055 for off.
        final boolean checked = switchButton.isChecked();
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        // Writes a single register. The progress dialog stays up after success until
        // applySwitchState's read completes.
        byte[] command = ModbusUtils.buildOperationWriteFrame(
                this.context, commandName, ByteUtils.hexStringToBytes(checked ? "00AA" : "0055"), 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // A null reply counts as a failure, and the switch is reverted.
                if (buffer != null) {
                    applySwitchState(commandName, checked, switchButton);
                } else {
                    onFailure(1);
                }
            }
            @Override
            public void onFailure(int modbusCode) {
                // Reverts the switch to the state it had before the tap.
                switchButton.setChecked(!checked);
                showLongToast(R.string.I18N_COMMON_SET_FAILED);
                dismissProgressDialog();
            }
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Reads the register back and accepts the change only when the 2-byte reply's hex text equals
     * the value written, for example 00AA after switching on. Anything else reverts the switch.
     */
    private void applySwitchState(String commandName, boolean checked, SwitchButton switchButton) {
        byte[] securityCommand = ModbusUtils.buildOperationReadFrame(this.context, commandName);
        modbusClient.sendCommand(securityCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Any length other than 2 bytes is treated as a failed set.
                if (buffer != null && buffer.length == 2 ) {
                    String safe = ByteUtils.bytesToHexString(buffer);
                    if ((checked ? "00AA" : "0055").equals(safe)) {
                        showLongToast(R.string.I18N_COMMON_SET_SUCCESSFULLY);
                        switchButton.setChecked(checked);
                    } else {
                        onFailure(1);
                    }
                } else {
                    onFailure(1);
                }
            }
            @Override
            public void onFailure(int modbusCode) {
                switchButton.setChecked(!checked);
                showLongToast(R.string.I18N_COMMON_SET_FAILED);
                dismissProgressDialog();
            }
            @Override
            public void onFinish() {
                // Closes the dialog that setSwitchCommand opened, after success or failure alike.
                dismissProgressDialog();
            }
        });
    }
}
