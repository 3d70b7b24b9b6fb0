/*
 * Runs a firmware update for a Bluetooth-connected device. It lists SGU files from two external
 * folders and parses the one the user picks. It then checks that file's version against the
 * version read from the device and, once the user confirms, streams the encrypted image to the
 * device in Modbus frames. Every protocol step is a state of one Handler: each state sends one
 * command through the shared modbusClient and posts the next state number from its callback, so
 * the run goes 0x14, 0, 1 to 8, 0x13, then a 10 and 9 polling loop. The updateCanceled flag and
 * the link state are checked before every state, and the visibility of page1, page2 and page3 is
 * the screen state that back handling reads.
 */
package com.torverel.libbase.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.adapter.FileListAdapter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.ModbusCRC;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.STM32CRC;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.FirmwareParser;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 升级;
 *
 */
@SuppressLint("NonConstantResourceId")
public class RomUpdateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Reply timeout in milliseconds that state 6 sets on the client just before it sends the
     * update header, the longest single write of the run.
     */
    private static int timeoutMillis = 10000;//10000
    /**
     * 成功/取消响应 结束
     */
    private Button cancelButton;
    /**
     * A click opens the relogin dialog, the same dialog the back key opens on the finished page.
     */
    private Button finishButton;
    /**
     * successInfoText is filled by showSuccess; hintText carries the empty-folder hint built in
     * initView.
     */
    private TextView successInfoText, hintText;

    /**
     * 文件列表相关
     */
    private AES128ModbusClient modbusClient;
    /**
     * Shown only when neither scanned folder yields an SGU file, and hidden again as soon as a
     * list is available.
     */
    private View page4;
    private RecyclerView fileList;
    private FileListAdapter fileListAdapter;

    /**
     * page1 visible means idle with the file list usable; state 1 hides it and any stop shows it
     * again. onKeyDown reads page2 and page3 to tell a running update from a finished one.
     */
    private View page1, page2, page3;

    private NavigationBar navigationBar;
    private TextView progressText;

    private TextView progressDescText;

    /**
     * Set by cancel and onDestroy and cleared on each file click. While it is true, handleMessage
     * drops every message, which halts the whole run because a state only advances by posting the
     * next message.
     */
    private boolean updateCanceled = false;
    /**
     * One counter shared by all states: a failure below 3 resends the same state with a smaller
     * MTU, and a success or showFailure resets it to 0. Because it is shared, each success must
     * reset it, or the next state would start with fewer attempts left.
     */
    private int retryCount = 0;

    /**
     * 固件信息相关
     */
    private byte[] firmwareBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for the whole activity so the transfer is not paused by the screen
        // turning off; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.libblebase_activity_rom_update);
        // initView must run before initListener, which attaches listeners to the buttons,
        // navigation bar and fileListAdapter created there.
        initView();
        initListener();
        // 0x0f matches no case, so this message only runs the cancel and connection checks at the
        // top of handleMessage, which show page1 when the link is down.
        handler.sendEmptyMessage(0x0f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set so that client callbacks still in flight hit the early return in
        // handleMessage; removing callbacks drops pending delayed states and the posted cancel
        // Runnable.
        updateCanceled = true;
        handler.removeCallbacksAndMessages(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Version string read from the device in state 0x14. It is shown in the confirm dialog and in
     * the success text, and cleared on each file click.
     */
    private String oldVersion;
    /**
     * msg.what selects the protocol step. The fields below hold transfer state between steps and
     * live as long as the activity, so a restart from showFailure reuses the chunks and header
     * values computed in state 0.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Zero-based position of the next chunk. State 8 sends chunk index as frame number index +
        // 1, and state 0x13 can move it back to resend missing chunks.
        private int index = 0;//当前包数
        private int chunkCount = 0;//总包数
        // Length in bytes of the encrypted image, sent as a 4-byte field of the state 6 header.
        private int totalLength = 0;//总长度
        // Displayed progress while polling after the transfer. It starts at 0.95 and grows by
        // 0.0004 each poll round, so about 125 rounds pass before it reaches 1.0 and state 12
        // reports a timeout.
        private float progress = 0.95f;
        // Eight hex digits of the CRC of the padded plain image, set in state 0 and read in state
        // 6.
        private String crc32;
        // Fixed status query sent as is, without ModbusCRC wrapping, by states 2, 7 and 9.
        private byte[] result2 = ByteUtils.hexStringToBytes("01034E24000352E8");
        // The encrypted image cut into 208-byte chunks by state 0; chunkCount is its size.
        private ArrayList<byte[]> bufferArr;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After a cancel or onDestroy no state runs, including ones already queued or posted
            // later from callbacks.
            if (updateCanceled) return;

            // A lost link aborts the current step and returns to the file page instead of sending
            // anything.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                dismissProgressDialog();
                page1.setVisibility(View.VISIBLE);
                return;
            }

            switch (msg.what) {
                case 0:
                    // State 0 prepares the image once per confirmed update. It pads it, takes the
                    // CRC over the padded plain bytes, then encrypts, so the header CRC describes
                    // the data before encryption while totalLength and the chunks describe the
                    // encrypted data. Reordering these steps changes what the header reports.
                    retryCount = 0;
                    progress = 0.95f;
                    firmwareBytes = AES128.supplementFF(firmwareBytes);
                    String crc2 = String.format("%08X", computeCrc(firmwareBytes));
                    crc32 = crc2;

                    firmwareBytes = AES128.encrypt(firmwareBytes, AESUtils.getInstance().getAesKey());
                    index = 0;
                    totalLength = firmwareBytes.length;
                    // 208 is also the chunk size sent in the header. For a 500-byte image this
                    // gives 3 chunks, the last holding 84 data bytes followed by 124 zero bytes.
                    bufferArr = splitIntoChunks(firmwareBytes, 208);
                    chunkCount = bufferArr.size();

                    // A new client for each update, so an MTU chosen by setMtuForRetry during an
                    // earlier run is not carried over.
                    modbusClient = new AES128ModbusClient(context);

                    handler.sendEmptyMessage(1);
                    break;
                case 1:

                    // State 1 hides the file page and shows cancel, then sends a fixed check
                    // frame. showFailure's retry button also re-enters the run here.
                    progressText.setText("0%");

                    cancelButton.setVisibility(View.VISIBLE);
                    page1.setVisibility(View.GONE);//搜索
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_SEARCH);
                    ModbusCRC modbusCRC = new ModbusCRC(ByteUtils.hexStringToBytes("01034e1f0002"));
                    modbusClient.sendCommand(modbusCRC.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            String hexString = ByteUtils.bytesToHexString(buffer);
                            // Only the exact reply 01000200 goes on to state 2; any other reply
                            // returns to the file page with a device-version notice.
                            if ("01000200".equals(hexString)) {//验证新版本登陆
                                handler.sendEmptyMessage(2);
                            } else {//验证失败
                                page1.setVisibility(View.VISIBLE);
                                showCenterToast(R.string.I18N_COMMON_ROM_UPDATE_DEVICE_V2);
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            // Retries 0, 1 and 2 rebuild the client with MTU 128, 80 and 64 and
                            // resend this state; the fourth failure in a row opens the failure
                            // dialog. States 2 to 7 repeat this pattern, and state 8 and 0x13
                            // differ only in what happens after the last retry.
                            if (retryCount < 3) {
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
                case 2://查询固件状态
                    // State 2 reads the first two reply bytes as a status. A status of 5 stops the
                    // run with a device notice and returns to the file page; any other value goes
                    // on to state 3.
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_SEARCHING);
                    progressText.setText("1%");
                    modbusClient.sendCommand(result2, new ModbusClient.OnBufferCompleteCallback() {
                        private long status = 0;

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] bytesCmd = new byte[2];
                            System.arraycopy(buffer, 0, bytesCmd, 0, 2);
                            status = ByteUtils.bytesToInt(bytesCmd);
                            if (status == 5) {
                                showCenterToast(R.string.I18N_COMMON_ROM_UPDATE_DEVICE);
                                page1.setVisibility(View.VISIBLE);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                case 3://登录
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_LOGIN);
                    progressText.setText("2%");
                    // The reply to this fixed write is not inspected; any successful reply moves
                    // on to state 4.
                    ModbusCRC modbusCRC2 = new ModbusCRC(ByteUtils.hexStringToBytes("01104e2900091200aaa19075f709a2c7430005000000000000"));
                    modbusClient.sendCommand(modbusCRC2.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            handler.sendEmptyMessage(4);
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                case 4:
                    // States 4 and 5 send fixed frames that take no values from the image, and
                    // their replies are not inspected; state 6 is the first to carry image data.
                    progressText.setText("3%");

                    ModbusCRC modbusCRC3 = new ModbusCRC(ByteUtils.hexStringToBytes("01104e320003060000ffff0001"));
                    modbusClient.sendCommand(modbusCRC3.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            handler.sendEmptyMessage(5);
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                case 5:
                    progressText.setText("4%");
                    ModbusCRC modbusCRC4 = new ModbusCRC(ByteUtils.hexStringToBytes("01034e350018"));
                    modbusClient.sendCommand(modbusCRC4.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            handler.sendEmptyMessage(6);
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                case 6:
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_READY);
                    progressText.setText("5%");
                    // The header is the fixed prefix, a 30-byte name field, a fixed 4-byte block,
                    // the CRC (4 bytes), the encrypted length (4), the chunk size 208 (2) and the
                    // chunk count (2). ModbusCRC then appends its check bytes. For example, a
                    // 1000-byte encrypted image gives length 1000 and chunk count 5.
                    byte[] longBytes = new byte[30];

                    // The version name is copied as its default-charset bytes and cut at 30 bytes;
                    // a shorter name leaves the rest of the field zero.
                    System.arraycopy(newVersion.getBytes(), 0, longBytes, 0, newVersion.getBytes().length > 30 ? 30 : newVersion.getBytes().length);

                    byte[] concatAll = ByteUtils.concatAll(ByteUtils.hexStringToBytes("01104e3500172e"), longBytes
                            , ByteUtils.hexStringToBytes("00aa0001")
                            , ByteUtils.hexStringToBytes(crc32)
                            , ByteUtils.longToBytes(totalLength, 4)
                            , ByteUtils.longToBytes(208, 2)
                            , ByteUtils.longToBytes(chunkCount, 2));


                    ModbusCRC modbusCRC5 = new ModbusCRC(concatAll);
                    modbusClient.setTimeOutMillis(timeoutMillis);
                    modbusClient.sendCommand(modbusCRC5.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            handler.sendEmptyMessage(7);
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                // State 7 checks the status before streaming. A value of 2 in the first two bytes
                // starts state 8; otherwise bytes 2 to 5 are error bits turned into text for the
                // failure dialog.
                case 7://查询固件状态
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_UPDATING);
                    modbusClient.sendCommand(result2, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] bytesCmd = new byte[2];
                            byte[] bytesId = new byte[4];
                            System.arraycopy(buffer, 0, bytesCmd, 0, 2);
                            System.arraycopy(buffer, 2, bytesId, 0, 4);
                            if (ByteUtils.bytesToInt(bytesCmd) == 2) {
                                handler.sendEmptyMessage(8);
                            } else {
                                String failMessage = describeErrorBits(bytesId);
                                showFailure(failMessage);
                            }

                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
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
                case 8://升级
                    // Sends chunk index and waits for its reply before sending the next one, so
                    // one chunk is in flight at a time. Once index reaches chunkCount, the gap
                    // check in state 0x13 runs instead.
                    if (index < chunkCount) {
                        byte[] pack = ModbusUtils.buildFrame(bufferArr.get(index), index + 1, 0x68);
                        modbusClient.sendCommand(pack, new ModbusClient.OnBufferCompleteCallback() {
                            @Override
                            public void onSuccess(byte[] buffer) {
                                retryCount = 0;
                                BuglyLog.e(tag, "mIndex=" + index);
                                index++;
                                // The text maps the ratio onto 5% to 95%: a ratio of 0.5 shows
                                // 0.05 + 0.45 = 50.00%. A ratio of 1.0 ends the loop and hands
                                // over to the gap check.
                                float ratio = NumberConverter.ratioOf(index, chunkCount);
                                if (ratio < 1.0f) {
                                    handler.sendEmptyMessage(8);
                                    NumberFormat f = NumberFormat.getPercentInstance();
                                    f.setMinimumFractionDigits(2);
                                    progressText.setText(f.format(0.05 + ratio * 0.9));
                                } else {
                                    handler.sendEmptyMessage(0x13);
                                }
                            }

                            @Override
                            public void onFailure(int code) {
                                if (retryCount < 3) {
                                    setMtuForRetry(retryCount);
                                    handler.sendEmptyMessage(8);
                                    retryCount++;
                                } else {
                                    // After the last retry the position returns to 0, so a restart
                                    // through showFailure sends again from the first chunk.
                                    index = 0;
                                    showFailure(null);
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        handler.sendEmptyMessage(0x13);
                    }

                    break;
                case 9://查询固件状态
                    // State 9 polls the status after the transfer and decides in onFinish. A
                    // status of 4 or 7 means success and 3 means failure with decoded error bits.
                    // Any other status raises progress and schedules state 10 after one second, or
                    // opens state 12 once progress has reached 1.0.
                    BuglyLog.e("查询升级状态", "查询升级状态");
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_UPDATING);
                    cancelButton.setVisibility(View.INVISIBLE);
                    modbusClient.sendCommand(result2, new ModbusClient.OnBufferCompleteCallback() {

                        // Starts at 2, so a poll whose onSuccess did not run is treated as still
                        // in progress and polling continues.
                        private int status = 2;
                        private String failMessage;

                        @Override
                        public void onSuccess(byte[] buffer) {
                            byte[] bytesCmd = new byte[2];
                            byte[] bytesId = new byte[4];
                            System.arraycopy(buffer, 0, bytesCmd, 0, 2);
                            System.arraycopy(buffer, 2, bytesId, 0, 4);
                            status = ByteUtils.bytesToInt(bytesCmd);
                            failMessage = describeErrorBits(bytesId);

                        }

                        // Failed polls do not retry or touch retryCount; onFinish alone decides
                        // what follows.
                        @Override
                        public void onFailure(int code) {

                        }

                        @Override
                        public void onFinish() {

                            if (status == 4 || status == 7) {//升级成功
                                showSuccess();
                            } else if (status == 3) {//升级失败
                                showFailure(failMessage);
                            } else if (progress < 1.0f) {
                                NumberFormat f = NumberFormat.getPercentInstance();
                                f.setMinimumFractionDigits(2);
                                progressText.setText(f.format(progress));
                                progress += 0.0004f;
                                handler.sendEmptyMessageDelayed(10, 1000);
                            } else {
                                progressText.setText("99.99%");
                                handler.sendEmptyMessage(12);
                            }

                        }
                    });
                    break;
                case 10:
                    // State 10 re-reads the communication key through a plain ModbusClient after
                    // setting supportCommEncrypt to false. A 16-byte reply of all FF or all 00
                    // keeps it false; any other 16-byte reply sets it true and stores the derived
                    // key. In both cases state 9 follows one second later.
                    BuglyLog.e(tag, "获取通信密钥");
                    progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_UPDATING);
                    cancelButton.setVisibility(View.INVISIBLE);
                    AppPreferences.getInstance(context).putBoolean("supportCommEncrypt", false);
                    ModbusClient modbusClientAes = new ModbusClient(RomUpdateActivity.this);
                    byte[] build = ModbusUtils.buildOperationReadFrame(RomUpdateActivity.this, "整机属性/蓝牙通讯密钥");
                    modbusClientAes.send(build, new ModbusClient.OnBufferCompleteCallback() {

                        @Override
                        public void onSuccess(byte[] res) {
                            BuglyLog.e(tag, "readAES");
                            if (res != null && res.length == 16) {
                                retryCount = 0;
                                String hexStringAES = ByteUtils.bytesToHexString(res);
                                if ("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF".equals(hexStringAES) || "00000000000000000000000000000000".equals(hexStringAES)) {
                                    AppPreferences.getInstance(context).putBoolean("supportCommEncrypt", false);
                                } else {
                                    AppPreferences.getInstance(context).putBoolean("supportCommEncrypt", true);
                                    byte[] publicPassword = AESUtils.getInstance().getPublicAES128Password().getBytes(StandardCharsets.UTF_8);
                                    byte[] pad = new byte[16];
                                    for (int i = 0; i < (publicPassword.length); i++) {
                                        // The key is the reply XOR the public password, byte by
                                        // byte over the password's length; pad bytes past that
                                        // length stay zero.
                                        byte strResult = (byte) (res[i] ^ publicPassword[i]); // 亦或
                                        pad[i] = strResult;
                                    }
                                    String aesKey = ByteUtils.bytesToHexString(pad);
                                    BuglyLog.e(tag, "communicationKey updated");
                                    BaseApp.getInstance().setDeviceModel(aesKey);
                                }
                                handler.sendEmptyMessageDelayed(9, 1000);
                            } else {
                                // A reply that is null or not exactly 16 bytes goes down the
                                // failure path below.
                                onFailure(-500);
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            // A failed read raises the timeout progress the same way state 9 does,
                            // so a read that keeps failing also ends in state 12.
                            if (progress < 1.0f) {
                                NumberFormat f = NumberFormat.getPercentInstance();
                                f.setMinimumFractionDigits(2);
                                progressText.setText(f.format(progress));
                                progress += 0.0004f;
                                handler.sendEmptyMessageDelayed(10, 1000);
                            } else {
                                progressText.setText("99.99%");
                                handler.sendEmptyMessage(12);
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                    break;
                case 12://升级超时
                    // Timeout dialog: OK resets progress to 0.95 and polls again, giving another
                    // round of about 125 polls, while the other button returns to the file page
                    // with cancel enabled.
                    new PromptDialog(context, getString(R.string.I18N_COMMON_PROMPT), getString(R.string.I18N_COMMON_ROM_UPDATE_TIMOUT), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean buttonOk, int which) {
                            if (buttonOk) {
                                progress = 0.95f;
                                handler.sendEmptyMessage(9);
                            } else {
                                page1.setVisibility(View.VISIBLE);
                                cancelButton.setVisibility(View.VISIBLE);
                                cancelButton.setEnabled(true);
                            }
                        }
                    }).show();
                    break;
                case 0x13:
                    // State 0x13 asks for missing chunks: bytes 8 and 9 of the reply hold a count
                    // and bytes 0 and 1 a one-based chunk number. A count above 0 resumes state 8
                    // from that chunk; for example, number 5 sets index 4 and frames 5 onward are
                    // sent again. A count of 0 moves on to state 10.
                    BuglyLog.e("查询是否缺包", "查询是否缺包");
                    ModbusCRC modbusCRC6 = new ModbusCRC(ByteUtils.hexStringToBytes("01034eca0005"));

                    modbusClient.sendCommand(modbusCRC6.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            retryCount = 0;
                            byte[] bytesCmd = new byte[2];
                            byte[] bytesId = new byte[2];
                            System.arraycopy(buffer, 0, bytesCmd, 0, 2);
                            System.arraycopy(buffer, 8, bytesId, 0, 2);
                            //成功
                            if (ByteUtils.bytesToInt(bytesId) > 0) {
                                index = ByteUtils.bytesToInt(bytesCmd) - 1;
                                BuglyLog.e(tag, "缺包计数=" + index);
                                handler.sendEmptyMessage(8);
                            } else {
                                BuglyLog.e("不缺包", "不缺包");
                                handler.sendEmptyMessage(10);
                            }
                        }

                        @Override
                        public void onFailure(int code) {
                            if (retryCount < 3) {
                                setMtuForRetry(retryCount);
                                handler.sendEmptyMessage(0x13);
                                retryCount++;
                            } else {
                                // When the gap check keeps failing, the run still moves on to
                                // status polling, and retryCount is reset here because showFailure
                                // is not reached.
                                handler.sendEmptyMessage(10);
                                retryCount = 0;
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 0x14:
                    // State 0x14 picks the device entry that holds the current version of the
                    // matching firmware part, from keywords in the new version name. SDSP is
                    // tested before MDSP or DSP because DSP also matches a name containing SDSP.
                    String fileName = null;
                    if (newVersion.contains("LCD") || newVersion.contains("ARM")) {
                        fileName = "LCD固件版本1";
                    } else if (newVersion.contains("SDSP")) {
                        fileName = "SDSP固件版本3";
                    } else if (newVersion.contains("MDSP") || newVersion.contains("DSP")) {
                        fileName = "MDSP固件版本2";
                    } else if (newVersion.contains("PVD")) {
                        fileName = "PVD固件版本4";
                    } else if (newVersion.contains("CPLD")) {
                        fileName = "CPLD固件版本5";
                    } else {
                        // A name with a dot and none of the keywords uses the two digits after the
                        // first underscore: for ABC_0312.1 the underscore is at 3, substring(4, 6)
                        // is 03, and the MDSP entry is chosen. A code not listed leaves fileName
                        // null, which leads to the mismatch dialog.
                        if (newVersion.contains(".")) {
                            // 第一个下划线后的两位数字表示固件类型
                            int index = newVersion.indexOf("_");
                            // This local index shadows the handler's chunk position and does not
                            // change it.
                            String versionCode = newVersion.substring(index + 1, index + 3);
                            if (versionCode.equals("01") || versionCode.equals("02")) {
                                fileName = "LCD固件版本1";
                            } else if (versionCode.equals("03")) {
                                fileName = "MDSP固件版本2";
                            } else if (versionCode.equals("04")) {
                                fileName = "SDSP固件版本3";
                            } else if (versionCode.equals("05")) {
                                fileName = "PVD固件版本4";
                            } else if (versionCode.equals("08")) {
                                fileName = "CPLD固件版本5";
                            }
                        }

                    }

                    if (fileName != null) {
                        byte[] build1 = ModbusUtils.buildOperationReadFrame(context, fileName);
                        modbusClient.sendCommand(build1, new ModbusClient.OnBufferCompleteCallback() {
                            @Override
                            public void onSuccess(byte[] buffer) {
                                try {
                                    oldVersion = new String(buffer, StandardCharsets.UTF_8);

                                    // Compares one part of each version: the text before the first
                                    // dot when the new name has a dot, otherwise the second
                                    // underscore-separated part. For new P1.2 and old P1.0 both
                                    // parts are P1 and the confirm dialog opens. A different part,
                                    // any exception while splitting or a failed read shows the
                                    // mismatch dialog.
                                    String tempNew, tempOld;
                                    if (newVersion != null && newVersion.contains(".")) {
                                        tempNew = newVersion.split("\\.")[0];
                                        tempOld = oldVersion.split("\\.")[0];
                                    } else {
                                        tempNew = newVersion.split("_")[1];
                                        tempOld = oldVersion.split("_")[1];
                                    }
                                    if (tempNew == null || (!tempNew.equals(tempOld))) {
                                        showMismatchDialog();
                                    } else {
                                        confirmUpdate();
                                    }
                                } catch (Exception e) {
                                    showMismatchDialog();
                                }

                            }

                            @Override
                            public void onFailure(int code) {
                                showMismatchDialog();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        showMismatchDialog();
                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 执行点击事件。
     * @param view view;
     */
    @Override
    public void onClick(View view) {
        // Cancel sets the flag first so no further state runs, then sends the stop frame. The
        // Runnable posted in cancelUpdate goes through handler.postDelayed rather than
        // handleMessage, so the flag does not block it.
        if (view.getId() == cancelButton.getId()) {
            updateCanceled = true;
            progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_CANCELED);
            cancelUpdate();
        } else if (view.getId() == finishButton.getId()) {
            showReloginDialog();
        }
    }

    /**
     * Binds the views and prepares the file list; the list is only filled after the read-storage
     * permission is granted.
     */
    private void initView() {
        page1 = findViewById(R.id.page_1);
        page2 = findViewById(R.id.page_2);
        page3 = findViewById(R.id.page_3);
        page4 = findViewById(R.id.page_4);

        hintText = findViewById(R.id.tvTextHint);
        progressText = findViewById(R.id.tv_progress);
        progressDescText = findViewById(R.id.tv_progress_desc);

        navigationBar = findViewById(R.id.navigation_title);
        cancelButton = findViewById(R.id.btn_cancel);
        finishButton = findViewById(R.id.btn_finish);
        successInfoText = findViewById(R.id.tv_success_info);
        fileList = findViewById(R.id.rv_file_list);
        hintText.setText(ResourceStrings.getFormattedById(R.string.I18N_COMMON_UPGRADE_EMPTY_FILE_HINT_GENERIC, "iscFiles"));
        // A client exists from the start, so the version read in state 0x14 and cancelUpdate have
        // one before state 0 creates the update client.
        modbusClient = new AES128ModbusClient(context);
        fileListAdapter = new FileListAdapter(this, false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        fileList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.libblebase_shape_divider_line), true, true);
        fileList.addItemDecoration(decoration);

        ContextHolder.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // SGU files are gathered from two folders. If only the second has files, they are
                // used and write access is requested to run initScanDirectory. If both have files,
                // they are joined with the first folder's files first; if only the first has
                // files, they are used as they are.
                File[] files = FileUtils.filterFilesByExtension(FileUtils.listExternalFiles("iscFiles"), "SGU");

                File[] files2 = FileUtils.filterFilesByExtension(FileUtils.listExternalFiles("SunAccess"), "SGU");

                if (files == null && files2 != null) {
                    files = files2;
                    ContextHolder.requestPermission(RomUpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FileUtils.initScanDirectory(context);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                        }
                    });
                } else if (files != null && files2 != null) {
                    File[] tempFiles = new File[files.length + files2.length];
                    for (int i = 0; i < files.length; i++) {
                        tempFiles[i] = files[i];
                    }
                    for (int i = 0; i < files2.length; i++) {
                        tempFiles[i + files.length] = files2[i];
                    }
                    files = tempFiles;
                }

                // With no files in either folder, page4 is shown and the scan directory is set up
                // once write access is granted.
                if (files != null) {
                    page4.setVisibility(View.GONE);
                    fileListAdapter.setFiles(files);
                } else {
                    ContextHolder.requestPermission(RomUpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FileUtils.initScanDirectory(context);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                        }
                    });
                    page4.setVisibility(View.VISIBLE);
                }
                // The adapter is attached in every granted path; a denied read permission leaves
                // the list without an adapter.
                fileList.setAdapter(fileListAdapter);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

            }
        });


    }

    /**
     * 设置监听器
     */
    private void initListener() {
        // The left navigation button sends a back key press, so onKeyDown's page checks apply to
        // it as well.
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                RomUpdateActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT});
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        fileListAdapter.setClickListener(new FileListAdapter.FileClickListener() {
            @Override
            public void onFileClick(File file) {
                //若已离线，不做处理;
                if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                    showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                    return;
                }
                oldVersion = "";//清空原版本号;
                updateCanceled = false;//清除取消标志;
                // Clearing the flag before starting allows a new run after an earlier cancel.
                startUpdate(file);
            }
        });
    }

    private String newVersion;

    private void startUpdate(File file) {
        // Shows the check dialog, parses the file and stores its version name and raw image bytes.
        // The version check in state 0x14 runs 500 ms later, and the dialog stays open until a
        // later step dismisses it. A file that does not parse stops here with a notice.
        showProgressDialog(R.string.I18N_COMMON_ROM_UPDATE_CHECK);
        FirmwareParser.FirmwarePackage physicalFirmware = FirmwareParser.parseFirmware(file);
        if (physicalFirmware == null) {
            showCenterToast(R.string.I18N_COMMON_ROM_UPDATE_FILEERROR);
            dismissProgressDialog();
            return;
        }

        newVersion = physicalFirmware.getAppName();
        firmwareBytes = physicalFirmware.getData();
        handler.sendEmptyMessageDelayed(0x14, 500);

    }

    private void showMismatchDialog() {
        // A version name with a dot gets the part-number message and any other name the machine
        // message. The dialog has no listener, so the update does not start.
        dismissProgressDialog();
        String message = ResourceStrings.getStringById(R.string.I18N_COMMON_FIRMWARE_MACHINE_DISMATCH);
        if (newVersion.contains(".")) {
            message = ResourceStrings.getStringById(R.string.I18N_COMMON_PART_NUMBER_DISMATCH);
        }
        new PromptDialog(context, getString(R.string.I18N_COMMON_PROMPT),
                message,
                true, null).show();
    }

    private void confirmUpdate() {
        // The size shown is that of the image before padding and encryption, since state 0 has not
        // run yet; only OK starts state 0.
        dismissProgressDialog();
        String oldMessage = getString(R.string.I18N_COMMON_ROM_UPDATE_OLD) + ":\n" + oldVersion;
        String newMessage = getString(R.string.I18N_COMMON_NEW_VERSION) + ":\n" + newVersion;
        String fileMessage = getString(R.string.I18N_COMMON_FILESIZE) + "\n" + FileUtils.formatFileSize(firmwareBytes.length);
        String confirmMessage = getString(R.string.I18N_COMMON_ROM_UPDATE_CONFIRM);
        new PromptDialog(context, getString(R.string.I18N_COMMON_PROMPT),
                oldMessage + "\n" + newMessage + "\n" + fileMessage + "\n\n" + confirmMessage,
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean okButton, int which) {
                        if (okButton)
                            handler.sendEmptyMessage(0);
                    }
                }).show();
    }

    /**
     * 按长度拆分字节数组
     *
     * @param dataBytes 数据字节数组
     * @param bufferLen 需要拆分的长度
     * @return 返回对应的字节数组
     */
    public static ArrayList<byte[]> splitIntoChunks(byte[] dataBytes, int bufferLen) {
        // The chunk count is size divided by bufferLen, rounded up. Every chunk is bufferLen bytes
        // long and bytes past the end of the data stay zero. An empty array gives an empty list,
        // and bufferLen must be positive.
        ArrayList<byte[]> result = new ArrayList<>();
        int size = dataBytes.length;
        int count;
        int tempBufSize;
        tempBufSize = (size % bufferLen == 0) ? (size / bufferLen) : (size / bufferLen) + 1;
        for (int i = 0; i < tempBufSize; i++) {
            //最后一组是否满bufferLen个字节
            byte[] byteArr = new byte[bufferLen];
            for (int j = 0; j < bufferLen; j++) {
                count = i * bufferLen + j;
                if (count < size) {
                    byteArr[j] = dataBytes[i * bufferLen + j];
                }
            }
            result.add(byteArr);
        }
        return result;
    }

    /**
     * 取消升级;
     */
    private void cancelUpdate() {
        // Disables cancel, then after one second sends a fixed stop frame through the current
        // client. The reply is not inspected; onFinish restores the file page and enables cancel
        // again.
        cancelButton.setEnabled(false);
        final Runnable r = new Runnable() {
            public void run() {
                ModbusCRC modbusCRC4 = new ModbusCRC(ByteUtils.hexStringToBytes("01104e2900050a0055a19075f709a2c743"));
                modbusClient.sendCommand(modbusCRC4.getSourceWithCRC(), new ModbusClient.OnBufferCompleteCallback() {
                    @Override
                    public void onSuccess(byte[] bytes) {

                    }

                    @Override
                    public void onFailure(int i) {

                    }

                    @Override
                    public void onFinish() {
                        page1.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setEnabled(true);
                    }
                });
            }
        };
        handler.postDelayed(r, 1000);

    }

    private void showReloginDialog() {
        // OK drops the connection when the app reports a connected device, then opens the splash
        // route and closes this activity. The other button leaves everything unchanged.
        new PromptDialog(this, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_UPGRADE_SUCCESS_LOGIN_AGAIN),
                true, new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean okButton, int which) {
                if (okButton) {
                    if (BaseApp.getInstance().getBluetooth() != null && BaseApp.getInstance().getBluetooth().isConnected() && BaseApp.getInstance().getConnectedDevice() != null) {
                        BaseApp.getInstance().resetConnection();
                        BaseApp.getInstance().getBluetooth().closeBluetoothGatt();
                    }

                    ARouter.getInstance().build("/BleApp/SplashActivity").navigation(RomUpdateActivity.this);
                    finish();
                }
            }
        }).show();
    }

    /**
     * 检查是否需要提示用户退出应用。
     * @param keyCode   按下的键值
     * @param event     事件
     * @return 是否已处理按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a transfer (page1 gone, page2 shown) is swallowed. On the finished page
        // (page2 gone, page3 shown) it opens the relogin dialog, and otherwise it closes the
        // activity. Back presses are reported as handled in all three cases.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((page1.getVisibility() == View.GONE && page2.getVisibility() == View.VISIBLE)) {
                return true;
            }
            if (page2.getVisibility() == View.GONE && page3.getVisibility() == View.VISIBLE) {
                showReloginDialog();
                return true;
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置MTU-DLE量
     *
     * @param type 重连发送类型 128 80 64 20
     */
    private void setMtuForRetry(int type) {
        // Replaces the shared client; the resent state then sends through it because each state
        // reads modbusClient when it runs. The retry number sets the MTU: 0 gives 128, 1 gives 80,
        // 2 gives 64 and 3 gives 20, and other numbers keep the new client's default.
        modbusClient = new AES128ModbusClient(context);
        switch (type) {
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
     * 计算出CRC
     *
     * @param parmByteArr 需要拼接的数组
     * @return 返回结果 long类型
     */
    private long computeCrc(byte[] parmByteArr) {
        if (parmByteArr == null) {
            return 0;
        }
        STM32CRC crc = new STM32CRC();
        crc.addData(parmByteArr, parmByteArr.length);
        String result = ByteUtils.bytesToHexString(crc.getResult());
        // A null array gives 0. The hex result is parsed as a long, which step 0 writes back as 8
        // hex digits, leading zeros kept, so that the header's CRC field stays 4 bytes.
        return Long.valueOf(result, 16);
    }

    private String describeErrorBits(byte[] bytesId) {
        // Each mask keeps its four bits in place rather than shifting them, so the values match
        // errorMessage cases such as 0x10 or 0x200. Only a nibble with a single listed bit set has
        // a message: 0x0211 yields texts for 0x01, 0x10 and 0x200, while a nibble of 0x3 yields
        // none. Bits above 0xFFFF are ignored.
        int iBleId = ByteUtils.bytesToInt(bytesId);
        //取低四位
        int a1 = iBleId & 0x0f;
        //取低第二个4位
        int a2 = iBleId & 0xf0;
        //取低第三个4位
        int a3 = iBleId & 0xf00;
        //取低第四个4位
        int a4 = iBleId & 0xf000;
        StringBuilder failMessageBuilder = new StringBuilder();
        if (errorMessage(a1) != null)
            failMessageBuilder.append(errorMessage(a1) + " ");
        if (errorMessage(a2) != null)
            failMessageBuilder.append(errorMessage(a2) + " ");
        if (errorMessage(a3) != null)
            failMessageBuilder.append(errorMessage(a3) + " ");
        if (errorMessage(a4) != null)
            failMessageBuilder.append(errorMessage(a4) + " ");

        return failMessageBuilder.toString();
    }

    private String errorMessage(int a) {
        // Values without a case, such as 0x40, 0x4000 or 0x8000, return null and are left out of
        // the message; 0x08 maps to the logout text.
        switch (a) {
            case 0x01:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR1);
            case 0x02:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR2);
            case 0x04:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR4);
            case 0x08:
                return getString(R.string.I18N_COMMON_LOGOUT);
            case 0x10:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR10);
            case 0x20:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR20);
            case 0x80:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR80);
            case 0x100:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR100);
            case 0x200:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR200);
            case 0x400:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR400);
            case 0x800:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR800);
            case 0x1000:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR1000);
            case 0x2000:
                return getString(R.string.I18N_COMMON_ROM_UPDATE_ERROR2000);
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Returning to the screen clears the result notification, which notifyResult posts under
        // the same id 0x76.
        super.onResume();
        NotificationManager manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        manager.cancel(0x76);
    }

    private void notifyResult(boolean isSucceed) {
        //如果处于显示状态，不推送
        if (isResumed) {
            return;
        }
        // Reached only while the screen is not in front. A later result replaces an earlier one
        // because both use id 0x76.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.I18N_COMMON_ROM_UPDATE_NOTIFYCATION))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.libblebase_rom_update_bg);
        if (isSucceed) {
            builder.setContentText(getString(R.string.I18N_COMMON_ROM_UPDATE_SUCCESS));
        } else {
            builder.setContentText(getString(R.string.I18N_COMMON_ROM_UPDATE_FAILED));
        }
        Intent intent = new Intent(this, RomUpdateActivity.class);
        // SINGLE_TOP reuses this activity when it is already on top instead of stacking a second
        // update screen; FLAG_IMMUTABLE is passed on API 23 and later.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        manager.notify(0x76, notification);

    }

    private void showSuccess() {
        // Hiding page2 puts the screen into the finished state that onKeyDown checks. The text
        // lists the SN line from getPendingAddress, both versions and the local time.
        notifyResult(true);
        progressText.setText("100%");
        page2.setVisibility(View.GONE);
        String sn = "SN:" + BaseApp.getInstance().getPendingAddress();
        String old = getString(R.string.I18N_COMMON_ROM_UPDATE_OLD) + ":" + oldVersion;
        String now = getString(R.string.I18N_COMMON_NEW_VERSION) + ":" + newVersion;
        String time = getString(R.string.I18N_COMMON_ROM_UPDATE_TIME) + ":" + DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        successInfoText.setText(sn + "\n" + old + "\n" + now + "\n" + time + "\n");
    }

    private void showFailure(String failMessage) {
        // Resets retryCount so a retry gets all three attempts. OK restarts at state 1 and skips
        // state 0, so the chunks and header values already held by the handler are sent again
        // without padding or encrypting the image a second time. The other button returns to the
        // file page with cancel enabled.
        notifyResult(false);
        retryCount = 0;
        progressDescText.setText(R.string.I18N_COMMON_ROM_UPDATE_FAILUE);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.I18N_COMMON_ROM_UPDATE_FAILUE));
        if (!TextUtils.isEmpty(failMessage)) {
            builder.append("\n");
            builder.append(getString(R.string.I18N_COMMON_DEVICE_REPLACE_FAIL_REASON) + ":" + failMessage);
        }
        builder.append("\n").append(getString(R.string.I18N_COMMON_ROM_UPDATE_AGAIN));

        new PromptDialog(context, getString(R.string.I18N_COMMON_PROMPT), builder.toString(),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean okButton, int which) {
                        if (okButton) {
                            page1.setVisibility(View.GONE);
                            handler.sendEmptyMessage(1);
                        } else {
                            page1.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setEnabled(true);
                        }
                    }
                }).show();
    }

    @Override
    protected void onBluetoothDisconnected() {
        // Any button on the notice posts a failure notification if the screen is not in front,
        // resets retries and restores the file page; the handler's connection check already stops
        // further states.
        super.onBluetoothDisconnected();
        new PromptDialog(context, getString(R.string.I18N_COMMON_PROMPT),
                getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED),
                true, new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean okButton, int which) {
                notifyResult(false);
                retryCount = 0;
                page1.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
            }
        }).show();
    }

}
