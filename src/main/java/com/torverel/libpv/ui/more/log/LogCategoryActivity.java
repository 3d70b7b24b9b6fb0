/*
 * Shows a log menu that opens the regular-log or fault-record screens, and runs a one-key export
 * that downloads each flagged log from the device in turn. On creation it writes an export request
 * over an AES128ModbusClient. Once that send finishes, it reads the log status to fill logUploads
 * with the entries whose getIsOneKey is true. Confirming the navigation bar's right-button prompt
 * starts a Handler state machine: step 0 picks the next entry, step 1 writes its format and
 * address, step 2 pulls the file over YmodemClient, and step 3 offers the file list. Callbacks
 * schedule step 0 again after each entry is finished or given up.
 */
package com.torverel.libpv.ui.more.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class LogCategoryActivity extends BaseActivity implements View.OnClickListener{
    private NavigationBar navigationBar;
    private LinearLayout regularLogLayout, faultRecordLayout;// 故障记录
    private YmodemClient ymodemClient;
    /**
     * Failed attempts on the current entry. Both downloadRecord and the Ymodem failure path
     * increment it, so they share one budget of three retries. It is reset to 0 only on a Ymodem
     * success or when an entry is given up.
     */
    private int retryCount = 0;
    /**
     * Replaced with a new client by requestExport and by each downloadRecord; queryLogStatus
     * reuses whichever client is current.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Entries for the one-key export, filled by queryLogStatus and walked in order by the handler;
     * an empty list makes step 0 go straight to the final prompt.
     */
    private ArrayList<LogUpload> logUploads = new ArrayList<>();

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Index into logUploads of the entry being exported; -1 means no run is active, so the
        // next step 0 starts at the first entry.
        private int currentIndex = -1;
        private LogUpload currentLogUpload;
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            // Every step checks the Bluetooth link first. On a drop the run is abandoned and the
            // index reset, so the next confirmation restarts from the first entry instead of
            // resuming.
            if (!BaseApp.getInstance().getBluetooth().isConnected()){
                currentIndex = -1;
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what){
                case 0:{
                    // Advance to the next entry. For example, with two entries, indexes 0 and 1 go
                    // on to step 1 and index 2 goes to step 3.
                    currentIndex++;
                    if (currentIndex < logUploads.size()){
                        currentLogUpload = logUploads.get(currentIndex);
                        handler.sendEmptyMessage(1);
                    }else{
                        handler.sendEmptyMessage(3);
                    }
                    break;
                }
                case 1:{
                    // Uses the currentLogUpload set by step 0; retries inside downloadRecord call
                    // it directly rather than through this case.
                    downloadRecord(currentLogUpload);
                    break;
                }
                case 2:{
                    // Posted 200 ms after the format write succeeds, for the same
                    // currentLogUpload.
                    downloadViaYmodem(currentLogUpload);
                    break;
                }
                case 3:{
                    // Resetting the index lets a later confirmation export the list again from its
                    // start.
                    currentIndex = -1;
                    showDownloadPrompt();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_log_category);
        bindViews();
        setupListeners();
        // The list of logs is only available after this write's onFinish triggers queryLogStatus,
        // so logUploads starts empty.
        requestExport();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before queued messages are removed, so transfer callbacks that arrive
        // later find either the handler or downloadRecord returning early.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void requestExport() {
        modbusClient = new AES128ModbusClient(this);
        byte[] frame = ModbusUtils.buildOperationWriteFrame(context, "录波数据导出", ByteUtils.hexStringToBytes("00AA"), 1);
        // The status query is chained to onFinish; onSuccess and onFailure do nothing.
        modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {

            }

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onFinish() {
            // 发送完成后,去查询
            queryLogStatus();
            }
        });
    }

    /**
     * Reads the device's log status as one number, turns it into LogUpload entries with
     * ModbusUtils.filterLogUploadsBySignbit, and keeps only the one-key entries in their returned
     * order.
     */
    private void queryLogStatus() {
        if (modbusClient == null){
            modbusClient = new AES128ModbusClient(context);
        }
        byte[] frame = ModbusUtils.buildOperationReadFrame(context, "查询日志状态");
        modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
            List<LogUpload> logs = ModbusUtils.filterLogUploadsBySignbit(ByteUtils.bytesToLong(buffer));
                // The list is replaced only when the filter yields entries; a null or empty result
                // leaves logUploads as it was.
                if (logs != null && logs.size() > 0){
                    // 清空数据
                    logUploads.clear();
                    for (int i = 0; i < logs.size(); i++) {
                        LogUpload log = logs.get(i);
                        // 判断是否是一键导出
                        if (log.getIsOneKey()){
                            logUploads.add(log);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onFinish() {

            }
        });

    }

    private void setupListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT){
                    showOneKeyDownloadPrompt();
                }
            }
        },NavigationBar.Position.RIGHT);
        regularLogLayout.setOnClickListener(this);
        faultRecordLayout.setOnClickListener(this);
    }

    /**
     * A positive answer sends step 0, which moves to the entry after currentIndex, so to the first
     * entry when no run is active.
     */
    private void showOneKeyDownloadPrompt() {
        new PromptDialog(context,
                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_ONE_KEY_DOWNLOAD_TIP),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositiveClick, int dialogType) {
                        if (isPositiveClick){
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).show();
    }

    private void bindViews() {
        navigationBar = (NavigationBar) findViewById(R.id.libpv_log_category_navigation_bar);
        regularLogLayout = (LinearLayout) findViewById(R.id.libpv_ll_regular_log);
        faultRecordLayout = (LinearLayout) findViewById(R.id.libpv_ll_fault_record_log);
    }

    @Override
    public void onClick(View v) {
        // Wraps the click with its join point and passes it to
        // FastClickFilterAspect.filterFastClick; the routing by view id is in onClickAdvice.
        JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, v);
        FastClickFilterAspect.getInstance().filterFastClick(new LogCategoryClickClosure(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Opens LogDownloadActivity with the regular-log title or FaultRecordLogActivity, depending on
     * which layout was clicked; clicks on other views do nothing.
     */
    static final void onClickAdvice(LogCategoryActivity activity, View v, JoinPoint joinPoint) {
        if (v.getId() == R.id.libpv_ll_regular_log){
            LogDownloadActivity.start(activity, ResourceStrings.getStringById(R.string.I18N_COMMON_REGULAR_LOG));
            return;
        }
        if (v.getId() == R.id.libpv_ll_fault_record_log){
            FaultRecordLogActivity.start(activity);
        }
    }

    private static JoinPoint.StaticPart ON_CLICK_STATIC_PART = null;

    static {
        // Built once when the class loads, describing the public void onClick(View) method that
        // each click's join point refers to.
        Factory factory = new Factory("LogCategoryActivity.java", LogCategoryActivity.class);
        ON_CLICK_STATIC_PART = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.more.log.LogCategoryActivity", "android.view.View", "v", "", "void"), 194);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return for request code 100 repeats the export request, which refreshes
        // logUploads again through queryLogStatus.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK){
            requestExport();
        }
    }

    private void showDownloadPrompt() {
        // Ends a run: the progress dialog is hidden before the prompt that offers
        // LogFileListActivity.
        dismissProgressDialog();
        new PromptDialog(context,
                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositiveClick, int dialogType) {
                        if (isPositiveClick){
                            LogFileListActivity.start(context);
                        }
                    }
                }).show();
    }

    /**
     * Writes the entry's data format and start address. On success it schedules the Ymodem step;
     * on failure it retries, or gives up and moves on.
     */
    private void downloadRecord(final LogUpload logUpload) {
        // Needed here as well as in the handler, because retries call this method directly from
        // client and handler callbacks.
        if (destroyed) {
            return;
        }
        // Each attempt gets a fresh client, which replaces the one held in the field.
        modbusClient = new AES128ModbusClient(context);
        // 弹框显示进度
        showProgressDialog(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD, logUpload.getName()));
        // The dialog stays up across entries until showDownloadPrompt or a Bluetooth drop
        // dismisses it.
        setProgressDialogCancelable(false);
        // 1. 将起始地址转为两字节数组
        byte[] byte1 = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        // 2. 将 1 转为两字节数组,放在起始地址之前
        byte[] byte2 = ByteUtils.longToBytes(1L, 2);
        // The payload is the two-byte encoding of 1 followed by the two-byte address, four bytes
        // in all.
        byte[] data = ByteUtils.concat(byte2, byte1);

        byte[] frame = ModbusUtils.buildOperationWriteFrame(context, "数据格式", data, 2);
        modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Step 2 runs 200 ms later on the handler, which first rechecks the destroyed flag
                // and the Bluetooth link.
                handler.sendEmptyMessageDelayed(2, 200L);
            }

            @Override
            public void onFailure(int errorCode) {
                // 如果下载失败,则重新下载
                if (retryCount < 3){
                    // retryCount starts at 0, so three immediate retries follow the first failure,
                    // four attempts in total. The fourth failure resets the count, shows a toast
                    // and moves to the next entry.
                    retryCount++;
                    downloadRecord(logUpload);
                } else {
                    retryCount = 0;
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, logUpload.getName()));
                    handler.sendEmptyMessageDelayed(0, 200L);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void downloadViaYmodem(final LogUpload logUpload) {
        // Pulls the entry's file over Ymodem and copies it to an iscFiles directory on external
        // storage. It then asks the media scanner to index the copy and schedules the next entry.
        ymodemClient = new YmodemClient(LogCategoryActivity.this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File result) {
                retryCount = 0;
                // A null, missing or zero-length file counts as empty: the entry is skipped with a
                // toast and is not retried.
                if (result == null || !result.exists() || result.length() <= 0) {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY, logUpload.getName()));
                    // 开始下一条
                    handler.sendEmptyMessageDelayed(0, 200L);
                    return;
                }
                // 保存文件并发送广播使系统资源得以刷新
                String dirPath = new File(Environment.getExternalStorageDirectory(), "iscFiles").getPath();
                // Copies from the app's files directory under logUpload.getSaveName(); the scan
                // URI points at the copy of that name in dirPath.
                FileUtils.copyFile(LogCategoryActivity.this.context.getFilesDir().getPath(), dirPath, logUpload.getSaveName());
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(dirPath, logUpload.getSaveName()));
                intent.setData(uri);
                sendBroadcast(intent);

                // 显示成功
                showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS, logUpload.getName()));
                // 开始下一条
                handler.sendEmptyMessageDelayed(0, 200L);
            }

            @Override
            public void onFailure() {
                // 失败后重试
                if (retryCount < 3){
                    // A Ymodem failure restarts from the format write after 200 ms. It uses the
                    // same retryCount as downloadRecord's failures, so failures of either stage
                    // together allow three retries per entry.
                    retryCount++;
                    // 重新回到请求
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadRecord(logUpload);
                        }
                    }, 200L);

                } else {
                    retryCount = 0;
                    // 显示错误
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, logUpload.getName()));
                    //开始下一条
                    handler.sendEmptyMessageDelayed(0, 200L);
                }
            }

            @Override
            public void onLoading(long progress, long total) {
                // 更新进度条
                if (total == 0){
                    return;
                }
                NumberFormat instance = NumberFormat.getPercentInstance();
                instance.setMinimumFractionDigits(0);
                // Each progress event passes a new message with the current percentage to
                // showProgressDialog.
                showProgressDialog(logUpload.getName()
                        + ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD)
                        + instance.format(progress / (double) total) + "...");
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
