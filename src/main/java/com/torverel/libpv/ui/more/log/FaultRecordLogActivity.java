/*
 * Downloads fault recording logs from a device over Bluetooth and copies them to external storage.
 * One Handler runs the process as numbered steps. On creation, step 10 reads the record count and
 * fills the list. A download click sends step 0, which starts reading on the device; step 1 polls
 * progress until 100, step 2 selects the first log entry, step 3 transfers it with YmodemClient
 * and step 4 offers to open the file list. Callbacks hand control back by queuing the next step.
 * Failed steps retry through the shared retryCount before the button is re-enabled with a toast.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.LogDownloadAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

/**
 * Fault recording log download page.
 */

public class FaultRecordLogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Retries used so far by the current step. Each retrying step allows three before giving up,
     * and each give-up path resets it to 0.
     */
    private int retryCount = 0;
    private RecyclerView recyclerView;
    private LogDownloadAdapter logAdapter;
    /**
     * Replaced with a new instance on every transfer attempt in downloadFile.
     */
    private YmodemClient ymodemClient;
    /**
     * Created lazily by readFaultRecordCount, which runs first from onCreate.
     * startFaultRecordReading and pollReadProgress reuse it without a null check, and
     * prepareDownload replaces it on every attempt.
     */
    private AES128ModbusClient modbusClient;
    private NavigationBar navigationBar;
    /**
     * Set by readFaultRecordCount only when the device reports a count above 0 other than 0xFFFF.
     * Steps 2 and 3 always take its first entry.
     */
    private List<LogUpload> logUploads;
    private Button downloadButton;

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    /**
     * Runs each step by its what code, and codes other than the six listed do nothing. The
     * destroyed check comes first so nothing touches views after onDestroy. A disconnected link
     * then dismisses the progress and ends the chain without queuing another step.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string
                        .I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                case 0:
                    startFaultRecordReading();
                    break;
                case 1:
                    pollReadProgress();
                    break;
                case 2:
                    // Step 2 follows a finished read (progress 100) or a failed select or
                    // transfer, so each retry selects the entry again before downloading.
                    prepareDownload(logUploads.get(0));
                    break;
                case 3:
                    downloadFile(logUploads.get(0));
                    break;
                case 4:
                    showDownloadConfirm();
                    break;
                case 10:
                    readFaultRecordCount();
                    break;
            }
        }
    };

    /**
     * Started for a result with request code 100. The result is set to RESULT_OK only after a
     * successful download.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FaultRecordLogActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_fault_record_log);

        initViews();
        initRecyclerView();
        initListeners();

        // The count read is the first step, and it also creates the modbusClient that the later
        // steps rely on.
        handler.sendEmptyMessage(10);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Clearing every queued message drops pending delayed steps, such as the 100 ms and 200 ms
        // ones. The destroyed flag still guards callbacks that arrive after this.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    finish();
                } else if (position == NavigationBar.Position.RIGHT) {
                    LogFileListActivity.start(FaultRecordLogActivity.this);
                }
            }
        }, NavigationBar.Position.LEFT, NavigationBar.Position.RIGHT);
        downloadButton.setOnClickListener(this);
        logAdapter.setListener(new LogDownloadAdapter.ItemCheckListener() {
            @Override
            public void onItemChecked(boolean checked) {
                // The download button follows the adapter's check state: enabled when an item is
                // checked, disabled otherwise.
                if (checked) {
                    downloadButton.setEnabled(checked);
                } else {
                    downloadButton.setEnabled(checked);
                }
            }
        });
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // 添加分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources()
                .getDrawable(R.drawable.libpv_shape_divider_line), true, true);
        recyclerView.addItemDecoration(itemDecoration);
        logAdapter = new LogDownloadAdapter(this);
        recyclerView.setAdapter(logAdapter);
    }

    private void initViews() {
        navigationBar = (NavigationBar) findViewById(R.id.libpv_fault_record_log_navigation_title);
        recyclerView = (RecyclerView) findViewById(R.id.libpv_fault_record_log_rv_download_list);
        downloadButton = (Button) findViewById(R.id.libpv_fault_record_log_btn_download);
    }

    /**
     * Step 4 ends the chain after a successful download, and a positive answer opens the log file
     * list.
     */
    private void showDownloadConfirm() {
        // 启用下载按钮
        downloadButton.setEnabled(true);
        dismissProgressDialog();
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositiveClick, int which) {
                        if (isPositiveClick) {
                            LogFileListActivity.start(context);
                        }
                    }
                }).show();
    }

    /**
     * 获取故障录波日志文件总条数
     */
    private void readFaultRecordCount() {
        if (modbusClient == null) {
            modbusClient = new AES128ModbusClient(context);
        }
        byte[] buffer = ModbusUtils.buildOperationReadFrame(context, "录波数据总条数");
        modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] realBuffer) {
                // The count is accepted only as exactly 2 bytes. Any other reply goes to
                // onFailure, which does nothing here, so the list stays empty.
                if (realBuffer == null || realBuffer.length != 2) {
                    onFailure(0);
                } else {
                    int logCount = ByteUtils.bytesToInt(realBuffer);
                    // A count of 0 or 0xFFFF leaves logUploads and the list untouched.
                    if (logCount > 0 && logCount != 0xFFFF) {
                        // The entries come from ModbusUtils, looked up by description. The count
                        // only decides whether they are shown.
                        logUploads = ModbusUtils.findLogUploadsByDescription("故障录波");
                        if (logUploads != null && logUploads.size() > 0) {
                            logAdapter.setLogs(logUploads);
                            logAdapter.notifyDataSetChanged();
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

    /**
     * 启动录波数据功能(可能需要轮询读取进度)
     */
    private void startFaultRecordReading() {
        FaultRecordLogActivity.this.showProgressDialog("启动故障录波数据读取", false);
        // Writes the bytes of hex "01A1" through the named write frame with a count of 1. Only a
        // non-null reply counts as started.
        byte[] buffer = ModbusUtils.buildOperationWriteFrame(context, "功能选择", ByteUtils
                .hexStringToBytes("01A1"), 1);
        modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] realBuffer) {
                if (realBuffer != null) {
                    // retryCount is shared by every step. It is reset here, so the file select and
                    // the transfer then share three retries (up to four attempts).
                    retryCount = 0;
                    handler.sendEmptyMessage(1);
                } else {
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Each failure sends step 0 again at once. After three retries (four attempts),
                // the button is re-enabled and the dialog closed.
                if (retryCount < 3) {
                    retryCount++;
                    handler.sendEmptyMessage(0);
                } else {
                    retryCount = 0;
                    downloadButton.setEnabled(true);
                    dismissProgressDialog();
                    showLongToast("启动故障录波读取失败");
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 轮询读取故障录波数据状态
     */
    private void pollReadProgress() {
        byte[] buffer = ModbusUtils.buildOperationReadFrame(context, "录波数据读取进度");
        modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] realBuffer) {
                if (realBuffer == null || realBuffer.length != 2) {
                    onFailure(0);
                } else {
                    // The reply must be exactly 2 bytes, and any other length fails without retry.
                    // The dialog shows the value, so a progress of 42 appears as "42%...".
                    int progress = ByteUtils.bytesToInt(realBuffer);
                    showProgressDialog(ResourceStrings.getStringById(R.string
                            .I18N_COMMON_READING_FAULT_RECORD) + progress + "%...", false);
                    // Only exactly 100 moves on, after 100 ms, to step 2. Any other value,
                    // including values above 100, polls again at once with no delay.
                    if (progress == 100) {
                        handler.sendEmptyMessageDelayed(2, 100);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Unlike the other device steps, a failed poll does not retry.
                dismissProgressDialog();
                downloadButton.setEnabled(true);
                showLongToast(ResourceStrings.getFormattedById(R.string
                        .I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, ResourceStrings.getStringById
                        (R.string.I18N_COMMON_FAULT_RECORD_LOG)));
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 选择数据类型和文件条目
     *
     * @param log 记录对象
     */
    private void prepareDownload(final LogUpload log) {
        // A fresh client is made on every select attempt, including retries, so the shared
        // modbusClient field is replaced here.
        modbusClient = new AES128ModbusClient(context);
        showProgressDialog(ResourceStrings.getFormattedById(R.string
                .I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD, log.getName()));
        setProgressDialogCancelable(false);

        // The payload is 4 bytes: type value 1 followed by the log's address, each packed into 2
        // bytes by longToBytes. It is sent with a count of 2 through the named write frame.
        byte[] buffer = ByteUtils.longToBytes(log.getAddress(), 2);
        byte[] typeBuffer = ByteUtils.longToBytes(1, 2);
        byte[] realBuffer = ModbusUtils.buildOperationWriteFrame(context, "数据格式",
                ByteUtils.concat(typeBuffer, buffer), 2);
        modbusClient.sendCommand(realBuffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The reply contents are not checked, so any success schedules the transfer (step
                // 3) 200 ms later.
                handler.sendEmptyMessageDelayed(3, 200);
            }

            @Override
            public void onFailure(int errorCode) {
                // Retries come back to this step after 200 ms and share retryCount with the
                // transfer that follows.
                if (retryCount < 3) {
                    retryCount++;
                    handler.sendEmptyMessageDelayed(2, 200);
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string
                            .I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, log.getName()));
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void downloadFile(final LogUpload log) {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(log, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onLoading(long downloadcount, long totalcount) {
                if (totalcount != 0) {
                    // The percent format shows whole numbers, so 512 of 2048 gives 0.25, shown as
                    // "25%". A total of 0 skips the update rather than dividing by zero.
                    NumberFormat numberFormat = NumberFormat.getPercentInstance();
                    numberFormat.setMinimumFractionDigits(0);
                    String result = numberFormat.format((double) downloadcount / (double) totalcount);
                    showProgressDialog(log.getName() + ResourceStrings.getStringById(R.string
                            .I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD) + result + "...");
                }
            }

            @Override
            public void onSuccess(File result) {
                // Only an existing, non-empty file counts as success. A null or empty result is
                // reported as empty and is not retried.
                if (result != null && result.exists() && result.length() > 0) {
                    retryCount = 0;
                    // Copies the file named by getSaveName from the app files directory into an
                    // iscFiles folder under external storage. A media scan broadcast then asks the
                    // scanner to index the copy.
                    String newPath = new File(Environment.getExternalStorageDirectory(),
                            "iscFiles").getPath();
                    FileUtils.copyFile(context.getFilesDir().getPath(), newPath, log
                            .getSaveName());
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(newPath, log.getSaveName());
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    showLongToast(ResourceStrings.getFormattedById(R.string
                            .I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS, log.getName()));
                    // A successful download goes to step 4, which shows the confirm dialog; the
                    // log categories refresh on this result.
                    setResult(RESULT_OK);
                    handler.sendEmptyMessage(4);
                } else {
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string
                            .I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY, log.getName()));
                }
            }

            @Override
            public void onFailure() {
                // A failed transfer goes back to step 2, so the entry is selected again before the
                // next attempt.
                if (retryCount < 3) {
                    retryCount++;
                    handler.sendEmptyMessageDelayed(2, 200);
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string
                            .I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, log.getName()));
                }
            }

            @Override
            public void onFinish() {
                // A refused storage permission reports onFinish alone. Unless a retry (step 2) or
                // the success step (4) is pending, the progress closes here.
                if (!handler.hasMessages(2) && !handler.hasMessages(4)) {
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks pass through FastClickFilterAspect with a join point built from
        // ON_CLICK_STATIC_PART, so rapid repeats can be filtered before the click body runs.
        JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, v);
        FastClickFilterAspect.getInstance().filterFastClick(new FaultRecordLogClickClosure(new Object[]{this, v, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Click body, static and given the activity explicitly. Only the download button reacts.
     * Disabling it first stops a second start from being queued while a run is in progress, and
     * the callbacks that end a run enable it again.
     */
    static final void handleDownloadClick(FaultRecordLogActivity activity, View v, JoinPoint joinPoint) {
        if (v.getId() == activity.downloadButton.getId()) {
            activity.downloadButton.setEnabled(false);
            activity.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Describes onClick for the join points built there, and is filled once by the static block
     * below.
     */
    private static JoinPoint.StaticPart ON_CLICK_STATIC_PART = null;

    static {
        Factory factory = new Factory("FaultRecordLogActivity.java", FaultRecordLogActivity.class);
        ON_CLICK_STATIC_PART = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.more.log.FaultRecordLogActivity", "android.view.View", "v", "", "void"), 408);
    }
}
