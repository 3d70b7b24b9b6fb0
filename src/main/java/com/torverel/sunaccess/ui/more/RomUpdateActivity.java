/*
 * Runs a firmware update on a Bluetooth-connected device through a Modbus client. The user picks
 * an SGU file from a listed folder, and parseFirmware checks its header, decrypts and CRC-checks
 * its two encrypted sections and extracts the version name and code image; message 20 then
 * compares models with the device and offers a confirm dialog. Confirming starts a chain of
 * Handler messages: each step sends one command and posts the next step's message from its success
 * callback, through search, preparation, login, 208-byte packet transfer, a missing-packet check
 * and status polling. A failed send retries the same step up to four times on a new client with a
 * smaller MTU, all steps sharing retryCount. The cancelled flag, the connection state and the
 * visible page gate the flow, and a notification reports the result when the activity is not
 * resumed.
 */
package com.torverel.sunaccess.ui.more;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.common.util.NumberFormatter;
import com.torverel.common.util.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.file.FileListAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.utils.ByteUtils;
import com.torverel.sunaccess.utils.CommandFactory;
import com.torverel.sunaccess.utils.DateUtils;
import com.torverel.sunaccess.utils.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.AES128;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.ModbusCRC;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.STM32CRC;
import com.torverel.sunaccess.widget.PromptDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * 固件升级
 */
public class RomUpdateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Client used by every step; setupViews creates the first one, step 0 replaces it, and
     * setMtuForRetry replaces it again on each retry, so callbacks from an older send may still
     * arrive after it has been swapped.
     */
    private ModbusClient modbusClient;

    private TextView titleView, successInfo;
    private String newVersion, deviceVersion;
    private ImageView backView, optionView;
    private TextView progressText, progressDesc;
    private Button cancelButton, finishButton;
    private View selectPage, progressPage, resultPage;
    /**
     * Holds the plain code image after parseFirmware, then the padded and encrypted image after
     * step 0; the confirm dialog reads its length before step 0 runs, so the size shown is the
     * plain size.
     */
    private byte[] firmwareData;
    /**
     * Checked first in handleMessage, so once it is set every queued or delayed step message is
     * dropped; it is set by the cancel button and onDestroy and cleared only when a new file is
     * selected.
     */
    private boolean cancelled = false;
    /**
     * Shared retry counter for all steps: each success resets it to 0, and each failure below 4
     * increments it after choosing an MTU, so a step is sent at most five times before the failure
     * dialog.
     */
    private int retryCount = 0;
    /**
     * Applied only at step 6; a client replaced by setMtuForRetry does not get it, because only
     * the step 6 code calls setTimeOutMillis.
     */
    private static int timeoutMillis = 10 * 1000;//正常升级10s超时
    private RecyclerView fileList;
    private FileListAdapter fileAdapter;

    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity;
     * message numbers are steps: 0 prepare, 1 search, 2 ready, 3 login, 4 extra info, 5 error
     * flags, 6 upgrade command, 7 status, 8 packet, 19 missing-packet check, 9 install polling, 12
     * timeout dialog, 20 model check.
     */
    Handler handler = new Handler() {
        // Zero-based index of the next packet to send; the device sees it as mIndex + 1.
        private int mIndex = 0;//计数
        private int packetCount = 0;
        private int apkLength = 0;
        // Estimated progress shown during install polling; it starts at 0.95 so it continues from
        // the 95% that the transfer phase ends on.
        private float ratio = 0.95f;
        // Eight uppercase hex digits of the STM32 CRC, computed in step 0 and sent at step 6.
        private String crcString;
        private ArrayList<byte[]> list;
        // Sent as is, without a ModbusCRC wrapper, at steps 2, 7 and 9; those steps read its reply
        // as a 2-byte status followed by flags.
        private byte[] readyCommand = ByteUtils.hexToBytes("01034E24000352E8");//升级准备指令

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A lost connection stops the chain silently and returns to the file list instead of
            // sending on a dead link.
            if (cancelled) return;
            if (!MainApplication.getInstance().getBleHelper().isConnected()) {
                dismissProgressDialog();
                selectPage.setVisibility(View.VISIBLE);
                return;
            }
            switch (msg.what) {
                case 0://第一步：计算CRC，AES加密固件
                    // Step 0 runs once per confirmed update; the retry button in showFailure
                    // restarts at step 1 and reuses the packet list and CRC built here.
                    retryCount = 0;
                    ratio = 0.95f;

                    // Padding comes first, so the CRC and the encryption both cover the padded
                    // image.
                    firmwareData = AES128.supplementFF(firmwareData);

                    // %08X keeps leading zeros, for example a CRC of 0x1A2B becomes "00001A2B", so
                    // hexToBytes at step 6 always yields four bytes.
                    crcString = String.format("%08X", stm32Crc(firmwareData));

                    firmwareData = AES128.encrypt(firmwareData, "YOUR_ROM_AES_KEY");

                    mIndex = 0;
                    // Total length of the encrypted image, which is what the device receives in
                    // packets and is told at step 6.
                    apkLength = firmwareData.length;
                    // Each list entry is one full 208-byte packet; a short tail is zero-filled by
                    // splitIntoPackets.
                    list = splitIntoPackets(firmwareData, 208);
                    packetCount = list.size();

                    // A fresh client drops any reduced MTU left by retries of an earlier run.
                    modbusClient = new ModbusClient(context);
                    handler.sendEmptyMessage(1);
                    break;
                case 1://第二步：搜索设备
                    progressText.setText("0%");
                    cancelButton.setVisibility(View.VISIBLE);
                    selectPage.setVisibility(View.GONE);
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_SEARCH);
                    ModbusCRC modbusCRC1 = new ModbusCRC(ByteUtils.hexToBytes("01034e1f0002"));
                    modbusClient.send(modbusCRC1.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            String result = ByteUtils.bytesToHex(buffer);
                            // The reply must be exactly these four bytes in hex; any other reply
                            // stops the update and returns to the file list without a retry.
                            if (result.equals("01000200")) {//头部版本V2允许升级
                                handler.sendEmptyMessage(2);
                            } else {
                                selectPage.setVisibility(View.VISIBLE);
                                showLongToast(R.string.I18N_COMMON_ROM_UPDATE_DEVICE_V2);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            // Failure path repeated in each step: a new client with an MTU picked
                            // by retryCount, then the same step's message again.
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(1);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 2:// 第三步：升级准备
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_SEARCHING);

                    progressText.setText("1%");
                    modbusClient.send(readyCommand, new ModbusClient.OnBufferCompleteCallback() {

                        private long readyStatus = 0;

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] array_1 = new byte[2];
                            System.arraycopy(buffer, 0, array_1, 0, array_1.length);
                            readyStatus = ByteUtils.bytesToInt(array_1);
                            // Status 0x0005 stops the update with a device toast; any other
                            // status, including an unexpected one, moves on to login.
                            if (readyStatus == 0x0005) {
                                showLongToast(R.string.I18N_COMMON_ROM_UPDATE_DEVICE);
                                selectPage.setVisibility(View.VISIBLE);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(2);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 3:// 第四步：登录
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_LOGIN);
                    progressText.setText("2%");
                    ModbusCRC modbusCRC2 = new ModbusCRC(ByteUtils.hexToBytes("01104e2900091200aaa19075f709a2c7430005000000000000"));
                    modbusClient.send(modbusCRC2.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            // Any reply counts as success; the buffer content is not checked at
                            // this step.
                            retryCount = 0;
                            handler.sendEmptyMessage(4);
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(3);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 4://第五步：传输固件附加信息
                    progressText.setText("3%");
                    ModbusCRC modbusCRC3 = new ModbusCRC(ByteUtils.hexToBytes("01104e320003060000ffff0001"));
                    modbusClient.send(modbusCRC3.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            handler.sendEmptyMessage(5);
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(4);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 5://第六步：读取错误标识
                    progressText.setText("4%");
                    ModbusCRC modbusCRC4 = new ModbusCRC(ByteUtils.hexToBytes("01034e350018"));
                    modbusClient.send(modbusCRC4.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {//默认没有问题
                            retryCount = 0;
                            handler.sendEmptyMessage(6);
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(5);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 6://第七步：传输升级命令
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_READY);
                    progressText.setText("5%");
                    // Zero-initialised 30-byte field: a shorter name leaves trailing zeros, and a
                    // longer one is cut to 30 bytes. getBytes uses the platform default charset.
                    byte[] versionName = new byte[30];
                    System.arraycopy(newVersion.getBytes(), 0, versionName, 0, newVersion.getBytes().length > 30 ? 30 : newVersion.getBytes().length);//升级包文件名称，不足30补0
                    byte[] bytes_1 = ByteUtils.hexToBytes("01104e3500172e");
                    byte[] bytes_2 = ByteUtils.hexToBytes("00aa0001");
                    byte[] bytes_3 = ByteUtils.hexToBytes(crcString);
                    byte[] bytes_4 = ByteUtils.intToBytes(apkLength, 4);
                    byte[] bytes_5 = ByteUtils.intToBytes(208, 2);
                    byte[] bytes_6 = ByteUtils.intToBytes(packetCount, 2);
                    // Field order after the header: 30-byte name, constant block, 4 CRC bytes,
                    // 4-byte encrypted length, 2-byte packet size 208, and 2-byte packet count,
                    // all wrapped with a Modbus CRC below.
                    byte[] concatArray = ByteUtils.concat(bytes_1, versionName, bytes_2, bytes_3, bytes_4, bytes_5, bytes_6);
                    ModbusCRC modbusCRC5 = new ModbusCRC(concatArray);

                    // The longer timeout is set on the current client, so it stays in force for
                    // the following steps unless a retry replaces the client.
                    modbusClient.setTimeOutMillis(timeoutMillis);//临时修改超时设置
                    modbusClient.send(modbusCRC5.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {//向IAP发送不加密的升级指令
                            retryCount = 0;
                            handler.sendEmptyMessage(7);
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(6);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 7://第八步：读取状态
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_TRANS);
                    modbusClient.send(readyCommand, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] array_1 = new byte[2];
                            byte[] array_2 = new byte[4];
                            System.arraycopy(buffer, 0, array_1, 0, array_1.length);
                            System.arraycopy(buffer, 2, array_2, 0, array_2.length);
                            long readyStatus = ByteUtils.bytesToInt(array_1);
                            // Only status 0x0002 starts the transfer; any other status ends the
                            // update with a reason built from the 4 flag bytes that follow it.
                            if (readyStatus == 0x0002) {
                                handler.sendEmptyMessage(8);
                            } else {
                                String errorStr = describeErrorFlags(array_2);
                                showFailure(errorStr);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(7);
                                retryCount++;
                            } else {
                                showFailure(null);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 8://第九步：传输数据,根据mIndex+1传输指定包
                    // This guard also covers re-entry after a missing-packet check: when mIndex
                    // already equals packetCount, the code goes straight back to the check.
                    if (mIndex < packetCount) {
                        byte[] data = list.get(mIndex);
                        // Packet numbers are 1-based, so list entry 0 travels as packet 1.
                        byte[] packet = CommandFactory.buildPacket(data, mIndex + 1, 104);//传输单包数据用加密指令
                        modbusClient.send(packet, new ModbusClient.OnBufferCompleteCallback() {

                            @Override
                            public void onSuccess(byte[] buffer) {
                                retryCount = 0;
                                BuglyLog.e(tag, "mIndex=" + mIndex);
                                mIndex++;
                                // The increment happens before the ratio is taken, so after the
                                // last packet loadRatio reaches 1 and the check at message 19 runs
                                // in place of another send.
                                float loadRatio = NumberFormatter.ratio(mIndex, packetCount);//传输进度
                                if (loadRatio < 1f) {
                                    handler.sendEmptyMessage(8);
                                    // Transfer progress is scaled into the 5%–95% band: halfway
                                    // (0.5) gives 0.9 × 0.5 + 0.05 = 0.5, shown as "50.00%", and
                                    // the last partial value stays below 95%.
                                    float ratio = 0.9f * loadRatio + 0.05f;
                                    NumberFormat percentInstance = NumberFormat.getPercentInstance();
                                    percentInstance.setMinimumFractionDigits(2);
                                    progressText.setText(percentInstance.format(ratio));
                                } else {//全部传输完成
                                    handler.sendEmptyMessage(19);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode) {
                                if (retryCount < 4) {
                                    setMtuForRetry(retryCount);
                                    handler.sendEmptyMessage(8);
                                    retryCount++;
                                } else {
                                    // Resetting mIndex means a later retry from the failure dialog
                                    // resends every packet from the first one.
                                    mIndex = 0;
                                    showFailure(null);
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {//全部传输完成,一次检查机制，查询传输指定包
                        handler.sendEmptyMessage(19);
                    }
                    break;
                case 19://检查缺包
                    ModbusCRC modbusCRC19 = new ModbusCRC(ByteUtils.hexToBytes("01034eca0005"));
                    modbusClient.send(modbusCRC19.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] array_1 = new byte[2];
                            byte[] array_2 = new byte[2];
                            System.arraycopy(buffer, 0, array_1, 0, array_1.length);
                            // The reply is read as a 2-byte packet number at offset 0 and a 2-byte
                            // count at offset 8; the buffer must hold at least 10 bytes.
                            System.arraycopy(buffer, 8, array_2, 0, array_2.length);
                            int errornum = ByteUtils.bytesToInt(array_2);
                            if (errornum > 0) {
                                // Converts the reported 1-based packet number to a list index; for
                                // example, packet 7 reported gives mIndex 6, and step 8 then
                                // resends from there through to the end before checking again.
                                mIndex = ByteUtils.bytesToInt(array_1) - 1;
                                BuglyLog.e(tag, "缺包计数=" + mIndex);
                                handler.sendEmptyMessage(8);
                            } else {
                                handler.sendEmptyMessage(9);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode) {
                            if (retryCount < 4) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(19);
                                retryCount++;
                            } else {
                                // After the retries are used up the check is treated as passed,
                                // and retryCount is cleared here because no success callback reset
                                // it.
                                handler.sendEmptyMessage(9);//默认没有缺包
                                retryCount = 0;
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 9://第十步：下载
                    progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_UPDATING);
                    cancelButton.setVisibility(View.INVISIBLE);
                    modbusClient.send(readyCommand, new ModbusClient.OnBufferCompleteCallback() {

                        // Starts at 2 so that, if onSuccess did not run for this poll, onFinish
                        // takes the keep-waiting branch.
                        private int state = 2;//工作状态
                        private String errorInfo;

                        @Override
                        public void onSuccess(byte[] buffer) {
                            byte[] array_1 = new byte[2];
                            byte[] array_2 = new byte[4];
                            System.arraycopy(buffer, 0, array_1, 0, array_1.length);
                            System.arraycopy(buffer, 2, array_2, 0, array_2.length);
                            state = ByteUtils.bytesToInt(array_1);
                            errorInfo = describeErrorFlags(array_2);
                        }

                        @Override
                        public void onFailure(int statusCode) {

                        }

                        @Override
                        public void onFinish() {
                            // 04, 07 and 03 are octal literals equal to 4, 7 and 3; 4 or 7 means
                            // success and 3 means failure with the decoded flags.
                            if (state == 04 || state == 07) {
                                showSuccess();
                            } else if (state == 03) {
                                showFailure(errorInfo);
                            } else {
                                // Each poll adds 0.0004 and repeats after one second, so from 0.95
                                // it takes about 125 polls, roughly two minutes, to reach 1 and
                                // open the timeout dialog.
                                if (ratio < 1f) {
                                    NumberFormat percentInstance = NumberFormat.getPercentInstance();
                                    percentInstance.setMinimumFractionDigits(2);//保留两位小数
                                    progressText.setText(percentInstance.format(ratio));
                                    ratio += 0.0004f;//每秒递增0.0004
                                    handler.sendEmptyMessageDelayed(9, 1000);
                                } else {//等待超时仍未完成下载
                                    progressText.setText("99.99%");
                                    handler.sendEmptyMessage(12);
                                }
                            }
                        }
                    });
                    break;
                case 12:
                    new PromptDialog(context, getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_ROM_UPDATE_TIMOUT), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean canceled, int index) {
                            // Choosing to keep waiting resets the estimate to 95% and resumes
                            // polling; the other choice only restores the file list and cancel
                            // button.
                            if (canceled) {//继续等待
                                ratio = 0.95f;
                                handler.sendEmptyMessage(9);
                            } else {//停止等待
                                selectPage.setVisibility(View.VISIBLE);
                                cancelButton.setVisibility(View.VISIBLE);
                                cancelButton.setEnabled(true);
                            }
                        }
                    }).show();
                    break;
                case 20://校验固件包是否符合更新条件
                    String modelCode = null;
                    // Order matters: "SDSP" is tested before the "DSP" branch, which would
                    // otherwise also match it, and "MDSP" and "DSP" share one model code.
                    if (newVersion.contains("LCD")) {
                        modelCode = "LCD固件版本1";
                    } else if (newVersion.contains("SDSP")) {
                        modelCode = "SDSP固件版本3";
                    } else if (newVersion.contains("MDSP") || newVersion.contains("DSP")) {
                        modelCode = "MDSP固件版本2";
                    } else if (newVersion.contains("PVD")) {
                        modelCode = "PVD固件版本4";
                    } else if (newVersion.contains("CPLD")) {
                        modelCode = "CPLD固件版本5";
                    }
                    if (null != modelCode) {
                        byte[] cmdByte = CommandFactory.buildCommand(context, modelCode);
                        modbusClient.send(cmdByte, new ModbusClient.OnBufferCompleteCallback() {

                            @Override
                            public void onSuccess(byte[] buffer) {
                                try {
                                    deviceVersion = new String(buffer, StandardCharsets.UTF_8);
                                    // The second "_"-separated field of the file version must
                                    // equal that of the device's reply; a reply without an
                                    // underscore throws ArrayIndexOutOfBoundsException and ends in
                                    // the mismatch dialog.
                                    String model1 = newVersion.split("_")[1];
                                    String model2 = deviceVersion.split("_")[1];
                                    if (model1 != null && model1.equals(model2)) {
                                        showConfirmDialog();
                                    } else {
                                        showModelMismatch();
                                    }
                                } catch (Exception e) {
                                    showModelMismatch();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode) {
                                showModelMismatch();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        showModelMismatch();
                    }
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_rom_update);
        findViews();
        setupViews();
        bindListeners();
        handler.sendEmptyMessage(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Blocks any messages still being handled, and removeCallbacksAndMessages(null) then
        // clears every pending step and the delayed cancel runnable.
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // requestMtu exists only from API 21, hence the version check.
            MainApplication.getInstance().getBleHelper().getGattHelper().requestMtu(230);//重置Mtu为230
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void findViews() {
        successInfo = findViewById(R.id.tv_success_info);
        fileList = findViewById(R.id.rv_file_list);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.iv_back);
        optionView = findViewById(R.id.iv_option);
        cancelButton = findViewById(R.id.btn_cancel);
        finishButton = findViewById(R.id.btn_finish);
        selectPage = findViewById(R.id.page_1);
        progressPage = findViewById(R.id.page_2);
        resultPage = findViewById(R.id.page_3);
        progressText = findViewById(R.id.tv_progress);
        progressDesc = findViewById(R.id.tv_progress_desc);
    }

    private void setupViews() {
        titleView.setText(R.string.I18N_COMMON_FIRMWARE_UPDATE);
        modbusClient = new ModbusClient(this.context);
        fileAdapter = new FileListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        fileList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItem = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line), true, true);
        fileList.addItemDecoration(dividerItem);
        PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                File dir = FileUtils.getDir("SunAccess");
                // A null result only shows a toast; the adapter is attached in both cases so the
                // list view is still set up.
                File[] files = FileUtils.listFiles(dir, "SGU");
                if (null != files) {
                    fileAdapter.setFiles(files);
                } else {
                    showLongToast(R.string.I18N_COMMON_ROM_UPDATE_NONE);
                }
                fileList.setAdapter(fileAdapter);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

            }
        });
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        fileAdapter.setFileSelectListener(new FileListAdapter.FileSelectListener() {

            @Override
            public void onFileSelected(File file) {
                // Selecting a file while disconnected does nothing beyond the toast, so parsing
                // and the model query happen only with a live link.
                if (!MainApplication.getInstance().getBleHelper().isConnected()) {
                    showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                    return;
                }

                deviceVersion = "";//清空设备版本号
                //读取升级包文件【SGU】
                cancelled = false;
                // Clearing cancelled here re-enables the handler, which a previous cancel left
                // blocked.
                parseFirmware(file);
            }
        });
    }

    private void parseFirmware(File file) {
        showProgressDialog(R.string.I18N_COMMON_ROM_UPDATE_CHECK);//"正在校验升级包"
        long fileCrc;
        long apkCrc;
        int apkLength = 0;
        int offsetLength = 0;
        // The file is read back by its parent folder name and file name. Anything shorter than the
        // 64-byte header is rejected before any array copy.
        byte[] binData = FileUtils.readFileBytes(file.getParentFile().getName(), file.getName());
        if (null == binData || binData.length < 64) {
            rejectFirmware();
            return;
        }
        //检查SGU_CONFIG
        byte[] safeArray_0 = new byte[64];
        System.arraycopy(binData, 0, safeArray_0, 0, safeArray_0.length);
        String readStr_0 = new String(safeArray_0, StandardCharsets.UTF_8);
        // The plain 64-byte header must contain the three markers as text; a header missing any of
        // them stops here.
        if ((null == readStr_0) || !readStr_0.contains("Torverel") || !readStr_0.contains("IAP") || !readStr_0.contains("2")) {
            showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }
        //SGU_CONFIG里的信息
        byte[] safeArray_1 = new byte[4];//SGU_CONFIG长度
        // Bytes 26–29 hold the length of the encrypted config block, read little-endian by the
        // private bytesToInt; a set high bit makes it negative, which the next check rejects.
        System.arraycopy(binData, 26, safeArray_1, 0, safeArray_1.length);
        apkLength = bytesToInt(safeArray_1);
        // The config block must fit after the header, so the later copies at offset 64 cannot run
        // past the file.
        if (apkLength < 0 || apkLength > binData.length - 64) {
            rejectFirmware();
            return;
        }

        // The same 4-byte buffer is reused: bytes 32–35 give the config CRC and bytes 38–41 the
        // package CRC, each parsed from its hex text.
        System.arraycopy(binData, 32, safeArray_1, 0, safeArray_1.length);
        fileCrc = Long.valueOf(ByteUtils.bytesToHex(safeArray_1), 16);

        System.arraycopy(binData, 38, safeArray_1, 0, safeArray_1.length);
        apkCrc = Long.valueOf(ByteUtils.bytesToHex(safeArray_1), 16);

        //解析SGU_CONFIG
        byte[] safeArray_2 = new byte[apkLength];//SGU_CONFIG加密的内容
        System.arraycopy(binData, 64, safeArray_2, 0, safeArray_2.length);
        byte[] decArray_1 = AES128.decrypt(safeArray_2, "YOUR_ROM_AES_KEY");

        // The config block is checked with java.util.zip.CRC32 on its decrypted bytes, not the
        // STM32 CRC used for the device.
        if (null == decArray_1 || fileCrc != crc32Of(decArray_1)) {//fileCRC错误
            showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }

        String readStr_1 = new String(decArray_1, StandardCharsets.UTF_8);

        //版本号
        offsetLength = readStr_1.indexOf("APP=", 0);
        if (offsetLength < 0) {
            rejectFirmware();
            return;
        }
        int startAppIndex = offsetLength + "APP=".length();
        int endAppIndex = readStr_1.indexOf("\r", startAppIndex);
        if (endAppIndex < startAppIndex || endAppIndex > readStr_1.length()) endAppIndex = readStr_1.length();
        newVersion = readStr_1.substring(startAppIndex, endAppIndex);
        if (TextUtils.isEmpty(newVersion)) {
            showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }

        //解析升级包
        byte[] apkData = new byte[binData.length - 64 - apkLength];//剩余的升级包
        System.arraycopy(binData, 64 + apkLength, apkData, 0, apkData.length);
        byte[] apkDecData = AES128.decrypt(apkData, "YOUR_ROM_AES_KEY");

        if (null == apkDecData || apkCrc != crc32Of(apkDecData)) {//apkCRC错误
            showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }

        String readStr_2 = new String(apkDecData, StandardCharsets.UTF_8);

        //结尾
        offsetLength = readStr_2.indexOf("APP\r\nCRC=", 0);
        int codeLength = readStr_2.indexOf("CODE=", offsetLength);
        //长度
        int temp_1 = readStr_2.indexOf("LEN=", offsetLength);
        // These bounds make the substring calls below safe: LEN must come before CODE, and 12
        // characters must follow the CRC marker.
        if (offsetLength < 0 || codeLength < 0 || temp_1 < 0 || codeLength < temp_1 + "LEN=".length()
                || offsetLength + "APP\r\nCRC=".length() + 12 > readStr_2.length()) {
            rejectFirmware();
            return;
        }
        try {
            String temp_2 = readStr_2.substring(temp_1 + "LEN=".length(), codeLength).trim();
            apkLength = Integer.parseInt(temp_2);
            //CRC
            String str = readStr_2.substring(offsetLength + "APP\r\nCRC=".length(), offsetLength + "APP\r\nCRC=".length() + 12).toUpperCase().replace(" ", "");//读取的crc可能含空格
            apkCrc = Long.valueOf(str, 16);
        } catch (NumberFormatException e) {
            rejectFirmware();
            return;
        }
        //code
        int codeStart = codeLength + "CODE=".length();
        if (apkLength < 0 || (long) codeStart + apkLength > apkDecData.length) {
            rejectFirmware();
            return;
        }
        firmwareData = new byte[apkLength];
        System.arraycopy(apkDecData, codeStart, firmwareData, 0, apkLength);

        // A final CRC32 over the extracted code; only after it passes does the method queue the
        // model check (message 20) with a 500 ms delay, leaving the progress dialog open until
        // that check ends.
        if (apkCrc != crc32Of(firmwareData)) {//apkCRC错误
            showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }

        //校验机型是否可升级
        handler.sendEmptyMessageDelayed(20, 500);
    }

    private void rejectFirmware() {
        showLongToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
        dismissProgressDialog();
    }

    /**
     * 机型不匹配的升级包
     */
    private void showModelMismatch() {
        dismissProgressDialog();
        // Shown with no listener, so closing it only dismisses it and the update is not started.
        PromptDialog dialog = new PromptDialog(this.context, getString(R.string.title_prompt_desc), getString(R.string.activity_rom_update_error_model_mismatch), true, null);
        dialog.show();
    }

    /**
     * 解析SGU文件成功，确认升级
     */
    private void showConfirmDialog() {
        dismissProgressDialog();
        String device_ver = getString(R.string.I18N_COMMON_ROM_UPDATE_OLD) + "\n" + deviceVersion;
        String new_ver = getString(R.string.I18N_COMMON_NEW_VERSION) + "\n" + newVersion;
        String size_info = getString(R.string.I18N_COMMON_FILESIZE) + "\n" + FileUtils.formatSize(firmwareData.length);
        String prompt = getString(R.string.I18N_COMMON_ROM_UPDATE_CONFIRM);
        PromptDialog dialog = new PromptDialog(this.context, getString(R.string.title_prompt_desc), device_ver + "\n" + new_ver + "\n" + size_info + "\n\n" + prompt, new PromptDialog.OnButtonClickListener() {

            @Override
            public void onClick(boolean canceled, int index) {
                // The listener's canceled flag being true is what starts the update at step 0; the
                // other button leaves the activity on the file list.
                if (canceled) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
        dialog.show();
    }

    /**
     * The cancel command is sent through a posted Runnable, which Handler runs without calling
     * handleMessage, so the cancelled check does not block it; the one-second delay lets a send
     * already in progress finish first.
     */
    private void cancelUpdate() {
        cancelButton.setEnabled(false);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ModbusCRC modbusCRC = new ModbusCRC(ByteUtils.hexToBytes("01104e2900050a0055a19075f709a2c743"));
                modbusClient.send(modbusCRC.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {

                    @Override
                    public void onSuccess(byte[] buffer) {

                    }

                    @Override
                    public void onFailure(int statusCode) {

                    }

                    @Override
                    public void onFinish() {
                        // The file list is restored in onFinish whatever the reply, so a failed
                        // cancel command still frees the screen.
                        selectPage.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setEnabled(true);
                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backView.getId()) {
            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (v.getId() == cancelButton.getId()) {
            // Setting the flag first drops every step message still queued, so the upgrade chain
            // stops before the cancel command goes out.
            cancelled = true;
            progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_CANCELED);
            cancelUpdate();
        } else if (v.getId() == finishButton.getId()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back closes the activity except while an update is running (file list hidden and
            // progress page shown); in that state the key is swallowed, and in every case a back
            // key down is consumed.
            if (selectPage.getVisibility() != View.GONE || progressPage.getVisibility() != View.VISIBLE) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Little-endian: byte i is shifted by 8·i bits, so {0x01, 0x02} gives 0x0201 = 513.
     */
    private int bytesToInt(byte[] b) {
        int result = 0;
        for (int i = 0; i < b.length; i++) {
            result += ((b[i] & 0xff) << (i * 8));
        }
        return result;
    }

    /**
     * Returns 0 for null input; the STM32CRC result bytes are turned into a number through their
     * hex text.
     */
    private long stm32Crc(byte[] val) {
        if (null == val) return 0L;
        STM32CRC crc32 = new STM32CRC();
        crc32.addData(val, val.length);
        return Long.valueOf(ByteUtils.bytesToHex(crc32.getResult()), 16);
    }

    /**
     * Standard CRC-32 as an unsigned value in a long, which lets it be compared directly with the
     * hex-parsed CRCs in parseFirmware.
     */
    private long crc32Of(byte[] val) {
        if (null == val) return 0L;
        CRC32 crc32 = new CRC32();
        crc32.update(val);
        return crc32.getValue();
    }

    /**
     * Each retry builds a new client and steps the MTU down (128, 80, 64, then 20) so consecutive
     * resends never reuse the same size; other values keep the new client's default.
     */
    private void setMtuForRetry(int retry) {
        modbusClient = new ModbusClient(this.context);
        switch (retry) {//不要让重传连续使用相同Mtu
            case 0:
                modbusClient.setMtu(128);
                break;

            case 1:
                modbusClient.setMtu(80);
                break;

            case 2:
                modbusClient.setMtu(64);
                break;

            case 3:
                modbusClient.setMtu(20);
                break;

            default:
                break;
        }
    }

    /**
     * 故障提示，组合各错误标识的说明
     */
    private String describeErrorFlags(byte[] part) {
        // Splits the low 16 bits into four nibbles and looks each masked value up; for example
        // 0x0121 gives 0x0001, 0x0020 and 0x0100, producing three messages joined by trailing
        // spaces.
        StringBuilder result = new StringBuilder();
        int errorInt = ByteUtils.bytesToInt(part);
        int part_1 = errorInt & 0x000F;
        int part_2 = errorInt & 0x00F0;
        int part_3 = errorInt & 0x0F00;
        // A nibble with several bits set, such as 0x0003, or the unmapped 0x0040, 0x4000 and
        // 0x8000, yields no text; with no match the result is empty and showFailure leaves out the
        // reason line.
        int part_4 = errorInt & 0xF000;

        String str = errorMessage(part_1);
        if (null != str) {
            result.append(str + " ");
        }
        str = errorMessage(part_2);
        if (null != str) {
            result.append(str + " ");
        }
        str = errorMessage(part_3);
        if (null != str) {
            result.append(str + " ");
        }
        str = errorMessage(part_4);
        if (null != str) {
            result.append(str + " ");
        }

        return result.toString();
    }

    /**
     * 故障说明
     */
    private String errorMessage(int errorCode) {
        // Returns null for any code without a case, which the caller skips.
        String message = null;
        switch (errorCode) {
            case 0x0001:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR1);
                break;

            case 0x0002:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR2);
                break;

            case 0x0004:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR4);
                break;

            case 0x0008:
                message = getString(R.string.I18N_COMMON_LOGOUT);
                break;

            case 0x0010:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR10);
                break;

            case 0x0020:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR20);
                break;

            case 0x0080:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR80);
                break;

            case 0x0100:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR100);
                break;

            case 0x0200:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR200);
                break;

            case 0x0400:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR400);
                break;

            case 0x0800:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR800);
                break;

            case 0x1000:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR1000);
                break;

            case 0x2000:
                message = getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR2000);
                break;

            default:
                break;
        }
        return message;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 取消升级通知
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id 118 used by showNotification, so returning to the screen clears the result
        // notice.
        nm.cancel(118);
    }

    private void showNotification(boolean success) {
        // A notification is posted only when the inherited resumed flag is false, so a result
        // reached while the screen is visible gives no notice.
        if (resumed) return;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.I18N_COMMON_ROM_UPDATE_NOTIFYCATION))//通知标题
                .setWhen(System.currentTimeMillis())// 时间
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)//可清除的通知
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.rom_update_bg);

        if (success) {
            mBuilder.setContentText(getString(R.string.I18N_COMMON_ROM_UPDATE_SUCCESS));//通知内容
        } else {
            mBuilder.setContentText(getString(R.string.I18N_COMMON_ROM_UPDATE_FAILED));//通知内容
        }

        Intent intent2 = new Intent(this, RomUpdateActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is set only on API 23 and later, where the constant exists; SINGLE_TOP
        // reuses the instance already on top instead of starting a new one.
        PendingIntent pIntent2 = PendingIntent.getActivity(this, 0x1, intent2,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        mBuilder.setContentIntent(pIntent2);
        Notification build = mBuilder.build();
        // Assigning flags replaces the builder's flags with auto-cancel alone, so tapping the
        // notice clears it.
        build.flags = Notification.FLAG_AUTO_CANCEL;//点击后清除

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(118, build);
    }

    /**
     * 按每包packetSize字节拆分文件，末包不足补0
     */
    public static ArrayList<byte[]> splitIntoPackets(byte[] fileBytes, int packetSize) {
        ArrayList<byte[]> packets = new ArrayList<>();
        int totalSize = fileBytes.length;
        // Ceiling division: 500 bytes at 208 per packet gives 500 / 208 = 2 remainder 84, so 3
        // packets, and empty input gives no packets.
        int packetCount = (totalSize % packetSize == 0) ? totalSize / packetSize : totalSize / packetSize + 1;

        for (int i = 0; i < packetCount; i++) {
            // Every packet is a full packetSize array; in the 500-byte example the last holds 84
            // data bytes and 124 zero bytes from array initialisation.
            byte[] packet = new byte[packetSize];
            for (int j = 0; j < packetSize; j++) {
                int index = i * packetSize + j;
                if (index < totalSize) {
                    packet[j] = fileBytes[index];
                } else {
                    break;
                }
            }
            packets.add(packet);
        }
        return packets;
    }

    private void showSuccess() {
        showNotification(true);
        // Hides the progress page, which also lets the back key close the activity again.
        progressText.setText("100%");
        progressPage.setVisibility(View.GONE);
        StringBuilder builder = new StringBuilder();
        String sn = "SN:" + MainApplication.getInstance().getDeviceSn();
        String deviceVer = getString(R.string.I18N_COMMON_ROM_UPDATE_OLD) + deviceVersion;
        String newVer = getString(R.string.I18N_COMMON_NEW_VERSION) + newVersion;
        String timer = getString(R.string.I18N_COMMON_ROM_UPDATE_TIME) + DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String success = builder.append(sn).append("\n").append(deviceVer).append("\n").append(newVer).append("\n").append(timer).append("\n").toString();
        successInfo.setText(success);
    }

    private void showFailure(String custom) {
        showNotification(false);
        // Clearing retryCount gives a retry from the dialog a full set of attempts.
        retryCount = 0;
        progressDesc.setText(R.string.I18N_COMMON_ROM_UPDATE_FAILUE);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.I18N_COMMON_ROM_UPDATE_FAILUE));
        if (!TextUtils.isEmpty(custom)) {
            builder.append("\n").append(getString(R.string.I18N_COMMON_ROM_UPDATE_REASON) + custom);
        }
        builder.append("\n").append(getString(R.string.I18N_COMMON_ROM_UPDATE_AGAIN));
        PromptDialog dialog = new PromptDialog(this.context, getString(R.string.title_prompt_desc), builder.toString(), new PromptDialog.OnButtonClickListener() {

            @Override
            public void onClick(boolean canceled, int index) {
                // Retry re-enters at step 1 with the packets, CRC and length already prepared,
                // skipping step 0's padding and encryption.
                if (canceled) {//重试
                    selectPage.setVisibility(View.GONE);
                    handler.sendEmptyMessage(1);
                } else {//退出
                    selectPage.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                }
            }
        });
        dialog.show();
    }

}
