/*
 * Exports one-key log files from a Bluetooth-connected device and opens the regular or fault
 * record log screens. On creation it sends an export write command over Modbus. When that command
 * finishes, it reads a status value whose bits are filtered into the one-key LogUpload list.
 * Confirming the one-key download posts message 0 to the handler, which walks the list by index:
 * each entry gets a record write frame, then a Ymodem file transfer, then the next step. After the
 * last entry a completion prompt appears, and retry counters and the destroyed flag are shared
 * across all these asynchronous callbacks.
 */
package com.torverel.libes.ui.more.log;

import android.annotation.SuppressLint;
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
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志分类列表
 */
public class LogCategoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static join point describing the onClick signature; a join point built from it is passed
     * with each click to the fast-click filter.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        Factory factory = new Factory("LogCategoryActivity.java", LogCategoryActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.libes.ui.more.log.LogCategoryActivity", "android.view.View", "view", "", "void"), 218);
    }

    private NavigationBar         navigationBar;
    private LinearLayout          regularLogLayout;
    private LinearLayout          faultRecordLogLayout;
    private YmodemClient          ymodemClient;
    private AES128ModbusClient    modbusClient;

    /**
     * Filled only by queryLogStatus, and only with entries flagged one-key; the handler reads it
     * by index.
     */
    private ArrayList<LogUpload> logUploads = new ArrayList<>();  //要导出的日志
    /**
     * Failed record writes for the current entry; retries stop once it reaches 3, so one record
     * stage makes at most four writes.
     */
    private int                  retryCount = 0;
    /**
     * Failed Ymodem transfers for the current entry; it is reset only when the handler moves to
     * the next entry, so retries that go back through downloadRecord keep it.
     */
    private int                  fileRetryCount = 0;

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    @SuppressLint ("HandlerLeak")
    private Handler handler = new Handler() {
        // -1 means no entry yet; message 0 increments before reading, so the first entry read is
        // index 0.
        private int       currentIndex  = -1;
        private LogUpload currentUpload = null;

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            // Checked on every step: a lost link resets the walk, closes the progress dialog and
            // stops, because no further message is sent.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                currentIndex = -1;
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                // Example with two entries: the index goes from -1 to 0, then from 0 to 1, each
                // time sending 1; the third message 0 makes it 2, which is not below 2, so message
                // 3 ends the run. With an empty list the first step goes straight to 3.
                case 0: {
                    currentIndex++;
                    fileRetryCount = 0;
                    if (currentIndex < logUploads.size()) {
                        currentUpload = logUploads.get(currentIndex);
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                    break;
                }
                case 1: {
                    downloadRecord(currentUpload);
                    break;
                }
                case 2: {
                    downloadFile(currentUpload);
                    break;
                }
                case 3: {
                    // Resetting the index lets a later confirmation start again from the first
                    // entry.
                    currentIndex = -1;
                    showDownloadPrompt();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_log_category);
        findViews();
        initListeners();
        // Export begins on creation; the list the download walks comes from the status query
        // chained after it.
        startExport();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // A null token removes every pending message and posted retry runnable, so no queued step
        // runs after teardown.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 开始录波
     */
    private void startExport() {
        modbusClient = new AES128ModbusClient(this);
        byte[] bytes = ModbusUtils.buildOperationWriteFrame(
                context, "录波数据导出", ByteUtils.hexStringToBytes("00AA"), 1);
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {

            }

            @Override
            public void onFailure(int what) {
            }

            @Override
            public void onFinish() {
                // The other callbacks are empty, so the status query follows every export attempt
                // whatever its result.
                queryLogStatus();
            }
        });
    }

    /**
     * 查询日志状态
     */
    private void queryLogStatus() {
        if (modbusClient == null) {
            modbusClient = new AES128ModbusClient(context);
        }
        byte[] bytes = ModbusUtils.buildOperationReadFrame(context, "查询日志状态");
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The reply is read as one number whose bits select the available log types; this
                // local list shadows the field, hence the qualified name below.
                List<LogUpload> logUploads = ModbusUtils.filterLogUploadsBySignbit(ByteUtils.bytesToLong(buffer));
                // A null or empty result leaves the previous field list untouched instead of
                // clearing it.
                if (logUploads != null && logUploads.size() > 0) {
                    LogCategoryActivity.this.logUploads.clear();
                    for (int i = 0; i < logUploads.size(); i++) {
                        LogUpload logUpload = logUploads.get(i);
                        if (logUpload.getIsOneKey()) {
                            LogCategoryActivity.this.logUploads.add(logUpload);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int what) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 初始化监听
     */
    private void initListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                // The listener is registered for the right button only, and this check keeps any
                // other position from starting a download.
                if (position == NavigationBar.Position.RIGHT) {
                    showOneKeyDownloadPrompt();
                }
            }
        }, NavigationBar.Position.RIGHT);
        regularLogLayout.setOnClickListener(this);
        faultRecordLogLayout.setOnClickListener(this);
    }

    /**
     * 显示一键下载提示框
     */
    private void showOneKeyDownloadPrompt() {
        final PromptDialog pd = new PromptDialog(context,
                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_ONE_KEY_DOWNLOAD_TIP),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int dialogId) {
                        if (isPositive) {
                            // Starts the handler's walk from the current index, which is -1 unless
                            // a run is in progress.
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
        pd.show();
    }

    /**
     * 获取实例
     */
    private void findViews() {
        navigationBar = (NavigationBar) findViewById(R.id.libes_log_category_navigation_bar);
        regularLogLayout = (LinearLayout) findViewById(R.id.libes_ll_regular_log);
        faultRecordLogLayout = (LinearLayout) findViewById(R.id.libes_ll_fault_record_log);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 with a success result repeats the export and the status query.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            startExport();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks go through FastClickFilterAspect with a closure holding this activity, the view
        // and a join point built from the static part; handleClick below holds the per-view
        // navigation.
        FastClickFilterAspect.getInstance().filterFastClick(new LogCategoryClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Dispatches by view id; any other id does nothing.
     */
    static final void handleClick(LogCategoryActivity activity, View v, JoinPoint joinPoint) {
        if (v.getId() == R.id.libes_ll_regular_log) {
            LogDownloadActivity.start(activity, ResourceStrings.getStringById(R.string.I18N_COMMON_REGULAR_LOG));
        } else if (v.getId() == R.id.libes_ll_fault_record_log) {
            FaultRecordLogActivity.start(activity);
        }
    }

    /**
     * 录波结束，下载完毕，弹出提示框
     */
    private void showDownloadPrompt() {
        // The last entry's progress dialog is still showing, so it is closed before the result
        // prompt.
        dismissProgressDialog();
        PromptDialog pd = new PromptDialog(context,
                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean isPositive, int dialogId) {
                if (isPositive) {
                    LogFileListActivity.start(context);
                }
            }
        });
        pd.show();
    }

    /**
     * 下载录波记录
     * @param logUpload 日志类型
     */
    private void downloadRecord(final LogUpload logUpload) {
        // Modbus failure callbacks can re-enter here after teardown, and this check ends that
        // chain.
        if (destroyed) {
            return;
        }
        // Each attempt gets a fresh client, replacing the one used by the export and the status
        // query.
        modbusClient = new AES128ModbusClient(context);
        showProgressDialog(ResourceStrings.getFormattedById(
                R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD, logUpload.getName()));
        setProgressDialogCancelable(false);

        byte[] sourceAddress = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        byte[] format        = ByteUtils.longToBytes(1L, 2);
        // The payload is the format value 1 followed by the entry's address, each two bytes, so
        // four bytes in all.
        byte[] data          = ByteUtils.concat(format, sourceAddress);
        byte[] bytes         = ModbusUtils.buildOperationWriteFrame(context, "数据格式", data, 2);
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Clears the record-stage count; the file stage keeps its own count in
                // fileRetryCount.
                retryCount = 0;
                // The file stage goes through the handler after 200 ms rather than being called
                // directly, so it is skipped if the link dropped or the activity closed.
                handler.sendEmptyMessageDelayed(2, 200);
            }

            @Override
            public void onFailure(int what) {
                // Example: failures with the count at 0, 1 and 2 retry and leave it at 3; the
                // fourth failure resets it, reports the entry as failed and moves on.
                if (retryCount < 3) {
                    retryCount++;
                    downloadRecord(logUpload);
                } else {
                    retryCount = 0;
                    showLongToast(ResourceStrings.getFormattedById(
                            R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, logUpload.getName()));
                    handler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 下载文件
     * @param logUpload 日志类型
     */
    private void downloadFile(final LogUpload logUpload) {
        // Each transfer gets a new client.
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                retryCount = 0;
                // A missing or zero-length file is reported as empty instead of being copied;
                // either way the walk continues to the next entry.
                if (file != null && file.exists() && file.length() > 0) {
                    String outFilePath = new File(
                            Environment.getExternalStorageDirectory(), "iscFiles").getPath();
                    // Copies the entry's save name from the app's internal files directory into
                    // iscFiles on external storage.
                    FileUtils.copyFile(context.getFilesDir().getPath(), outFilePath, logUpload.getSaveName());
                    // Asks the media scanner to index the copied file at its new path.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(outFilePath, logUpload.getSaveName())));
                    sendBroadcast(intent);
                    showLongToast(ResourceStrings.getFormattedById(
                            R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS, logUpload.getName()));
                } else {
                    showLongToast(ResourceStrings.getFormattedById(
                            R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY, logUpload.getName()));
                }
                handler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void onFailure() {
                // A failed transfer restarts from the record write, not just the file stage;
                // because fileRetryCount survives those restarts, the fourth failed transfer gives
                // up on the entry.
                if (fileRetryCount < 3) {
                    fileRetryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadRecord(logUpload);
                        }
                    }, 200);
                } else {
                    // Only retryCount is cleared here; fileRetryCount is cleared by the next
                    // message 0.
                    retryCount = 0;
                    showLongToast(ResourceStrings.getFormattedById(
                            R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, logUpload.getName()));
                    handler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onLoading(long progress, long total) {
                // A zero total is skipped so the division never yields Infinity or NaN. Example:
                // 512 of 2048 gives 0.25, which the percent formatter shows as 25%.
                if (total != 0) {
                    NumberFormat nf = NumberFormat.getPercentInstance();
                    nf.setMinimumFractionDigits(0);
                    double percent = (double) progress / total;
                    // Each update reshows the progress dialog with the entry name, the label and
                    // the percent.
                    showProgressDialog(logUpload.getName()+
                            ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD) +
                            nf.format(percent) + "...");
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

}
