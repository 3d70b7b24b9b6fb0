/*
 * Lets the user fetch a fault-recording log from a device over Bluetooth and save it as a file.
 * After the list of downloadable records is queried and shown, pressing download drives a chain of
 * numbered handler steps: write a start command, poll the read progress until it reaches 100,
 * write a request for the record's address, fetch the file over YMODEM, then copy it to external
 * storage and show a prompt. Each Modbus or YMODEM callback posts the next step to the handler,
 * which checks the destroyed flag and the Bluetooth link before running it. The stages share
 * modbusClient, logUploads and the retry counter, and the download button stays disabled until a
 * chain ends.
 */
package com.torverel.libes.ui.more.log;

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
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libes.R;
import com.torverel.libes.logs.LogDownloadAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

/**
 * 故障录波日志
 */
public class FaultRecordLogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Join point descriptor for executing onClick with a View argument; it is created once in the
     * static block and reused by every click to build the join point handed to
     * FastClickFilterAspect.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        Factory factory = new Factory("FaultRecordLogActivity.java", FaultRecordLogActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.libes.ui.more.log.FaultRecordLogActivity", "android.view.View", "view", "", "void"), 425);
    }

    private NavigationBar navigationBar;
    private RecyclerView recordRecyclerView;
    private Button downloadButton;

    /**
     * Shared Modbus client: created by queryRecordCount, replaced by a fresh one in each
     * requestRecordData call, and used by the start and poll steps.
     */
    private AES128ModbusClient modbusClient;
    /**
     * A new instance is made for every transfer attempt in downloadFile, so a retry does not reuse
     * the previous attempt's client.
     */
    private YmodemClient ymodemClient;
    private LogDownloadAdapter logAdapter;
    /**
     * Records from ModbusUtils that carry the fault-recording description; filled only when the
     * device reports a positive count, and steps 2 and 3 always use its first entry.
     */
    private List<LogUpload> logUploads;

    /**
     * One counter is shared by all stages. Starting the read resets it to 0 on success, and the
     * record select and the transfer then share up to 3 retries before giving up.
     */
    private int retryCount = 0;

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    /**
     * Started for a result with request code 100; showDownloadPrompt sets RESULT_OK, so the caller
     * can tell that a file was saved once this screen closes.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FaultRecordLogActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Runs each stage on the main thread by message code: 10 query count, 0 start, 1 poll, 2
     * select record, 3 transfer, 4 finish. Callbacks post the next code instead of calling the
     * next stage directly, so every stage passes the destroyed and Bluetooth checks below.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            // A dropped link ends the whole chain: the pending step is discarded without a retry,
            // and the button is re-enabled so the user can start again.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                downloadButton.setEnabled(true);
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                case 0:// 启动故障录波
                    startReadingFaultRecord();
                    break;
                case 1:// 轮询读取进度
                    pollReadProgress();
                    break;
                case 2:// 开始读取文件
                    // Both select failures and transfer failures come back to step 2, so a failed
                    // transfer selects the record again before it downloads again.
                    requestRecordData(logUploads.get(0));
                    break;
                case 3:// 获取数据帧成功，开始下载
                    downloadFile(logUploads.get(0));
                    break;
                case 4:// 下载完成
                    showDownloadPrompt();
                    break;
                case 10:
                    queryRecordCount();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_fault_record_log);

        findViews();
        initRecyclerView();
        setListeners();

        // Posted rather than called directly so the record query also goes through the Bluetooth
        // check in the handler.
        handler.sendEmptyMessage(10);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops pending steps, including delayed retries; Modbus or YMODEM callbacks that post
        // after this are stopped by the destroyed check.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    finish();
                } else if (position == NavigationBar.Position.RIGHT) {
                    LogFileListActivity.start(FaultRecordLogActivity.this);
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT, NavigationBar.Position.RIGHT});

        downloadButton.setOnClickListener(this);
        // Download is enabled exactly while the adapter reports a selection.
        logAdapter.setListener(new LogDownloadAdapter.LogDownloadListener() {
            @Override
            public void onSelectionChanged(boolean hasSelection) {
                if (hasSelection) {
                    downloadButton.setEnabled(hasSelection);
                } else {
                    downloadButton.setEnabled(hasSelection);
                }
            }
        });
    }

    /**
     * 初始化列表
     */
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recordRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                getResources().getDrawable(R.drawable.libes_shape_divider_line),
                true, true);
        recordRecyclerView.addItemDecoration(itemDecoration);
        logAdapter = new LogDownloadAdapter(this);
        recordRecyclerView.setAdapter(logAdapter);
    }

    private void findViews() {
        navigationBar = findViewById(R.id.libes_fault_record_log_navigation_title);
        recordRecyclerView = findViewById(R.id.libes_fault_record_log_rv_download_list);
        downloadButton = findViewById(R.id.libes_fault_record_log_btn_download);
    }

    /**
     * 下载完成弹框
     */
    private void showDownloadPrompt() {
        setResult(RESULT_OK);
        downloadButton.setEnabled(true);
        // Closes the progress left open by the transfer and ends the chain.
        dismissProgressDialog();
        new PromptDialog(context
                , ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT)
                , ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC)
                , new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean leftBtn, int btnIndex) {
                // Only the left button acts; it opens the list of saved log files.
                if (leftBtn) {
                    LogFileListActivity.start(context);
                }
            }
        }).show();
    }

    /**
     * 查询可下载的录波文件个数
     */
    private void queryRecordCount() {
        // Created lazily here, so the later start and poll steps depend on this query having run
        // first.
        if (modbusClient == null) {
            modbusClient = new AES128ModbusClient(context);
        }
        byte[] message = ModbusUtils.buildOperationReadFrame(context, "录波数据总条数");
        modbusClient.sendCommand(message, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Expects a two-byte count: for example a count of 3 fills the list, while 0 or
                // 0xFFFF leaves it empty. A reply of any other length goes to onFailure, which
                // does nothing, so the list also stays empty.
                if (buffer != null && buffer.length == 2) {
                    int value = ByteUtils.bytesToInt(buffer);
                    if (value > 0 && value != 0xFFFF) {
                        logUploads = ModbusUtils.findLogUploadsByDescription("故障录波");
                        // The count only gates the lookup; the rows come from ModbusUtils, and a
                        // null or empty result leaves the adapter untouched.
                        if (logUploads != null && logUploads.size() > 0) {
                            logAdapter.setItems(logUploads);
                            logAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int error) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 写入状态字 01A1，启动故障录波
     */
    private void startReadingFaultRecord() {
        showProgressDialog("启动故障录波数据读取", false);

        // A two-byte status word, written with a count argument of 1 to match those two bytes.
        byte[] stat = ByteUtils.hexStringToBytes("01A1");
        byte[] message = ModbusUtils.buildOperationWriteFrame(context, "功能选择", stat, 1);
        modbusClient.sendCommand(message, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null) {
                    retryCount = 0;
                    handler.sendEmptyMessage(1);
                } else {
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int error) {
                // Worked count: failures at retryCount 0, 1 and 2 post step 0 again, and a failure
                // at 3 gives up and resets the counter, so at most four start attempts are made.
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
     * 开始轮询录波数据读取进度
     */
    private void pollReadProgress() {
        byte[] message = ModbusUtils.buildOperationReadFrame(context,"录波数据读取进度");
        modbusClient.sendCommand(message, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Shows the reported value as a percentage. Only exactly 100 moves on, after 100
                // ms; any other value polls again at once, so the polling is paced only by the
                // Modbus round trip.
                if (buffer != null && buffer.length == 2) {
                    int value = ByteUtils.bytesToInt(buffer);
                    showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_READING_FAULT_RECORD) + value + "%...", false);
                    if (value == 100) {
                        handler.sendEmptyMessageDelayed(2, 100);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int error) {
                // A poll failure ends the chain at once, with no retry.
                dismissProgressDialog();
                downloadButton.setEnabled(true);
                showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                        ResourceStrings.getStringById(R.string.I18N_COMMON_FAULT_RECORD_LOG)));
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 请求数据
     *
     * @param logUpload 日志文件信息
     */
    private void requestRecordData(final LogUpload logUpload) {
        // A fresh client for each select attempt replaces the shared one, and this includes the
        // retries posted from the transfer stage.
        modbusClient = new AES128ModbusClient(context);

        showProgressDialog(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD, logUpload.getName()));
        setProgressDialogCancelable(false);

        // The payload is the value 1 in two bytes followed by the record address in two bytes;
        // these four bytes match the count argument 2. For example, address 0x0010 gives 1, then
        // 0x0010.
        byte[] param1 = ByteUtils.longToBytes(logUpload.getAddress(), 2);// 地址
        byte[] param2 = ByteUtils.longToBytes(1L, 2);
        byte[] stat = ByteUtils.concat(param2, param1);
        byte[] message = ModbusUtils.buildOperationWriteFrame(context, "数据格式", stat, 2);
        modbusClient.sendCommand(message, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Any reply, null included, counts as success, and the transfer starts 200 ms
                // later.
                handler.sendEmptyMessageDelayed(3, 200L);
            }

            @Override
            public void onFailure(int error) {
                if (retryCount < 3) {
                    retryCount++;
                    // Shares its counter with downloadFile: for example, one failed select and two
                    // failed transfers raise it to 1, 2 and 3, and the next failure of either
                    // stage gives up.
                    handler.sendEmptyMessageDelayed(2, 200L);
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                            logUpload.getName()));
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 开始下载文件
     *
     * @param logUpload 日志文件信息
     */
    private void downloadFile(final LogUpload logUpload) {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // Only an existing, non-empty file counts. A missing or empty file ends the chain
                // without a retry.
                if (file != null && file.exists() && file.length() > 0) {
                    retryCount = 0;
                    // The file is taken by its save name from the app's internal files directory
                    // and copied to an iscFiles folder on external storage.
                    String newFolder = new File(Environment.getExternalStorageDirectory(), "iscFiles").getPath();
                    FileUtils.copyFile(context.getFilesDir().getPath(), newFolder, logUpload.getSaveName());

                    // The media scan broadcast asks the media store to index the copied file.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(new File(newFolder, logUpload.getSaveName())));
                    sendBroadcast(mediaScanIntent);

                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS,
                            logUpload.getName()));
                    // The progress dialog stays open here; step 4 closes it and shows the prompt.
                    handler.sendEmptyMessage(4);
                } else {
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY,
                            logUpload.getName()));
                }
            }

            @Override
            public void onFailure() {
                if (retryCount < 3) {
                    retryCount++;
                    handler.sendEmptyMessageDelayed(2, 200L);
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                    downloadButton.setEnabled(true);
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                            logUpload.getName()));
                }
            }

            @Override
            public void onLoading(long current, long total) {
                // Skips a zero total, which would otherwise divide by zero. For example, 512 of
                // 2048 bytes gives 0.25, which is formatted as 25%.
                if (total != 0) {
                    NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMinimumFractionDigits(0);
                    double progress = (double) current / (double) total;
                    showProgressDialog(logUpload.getName() + ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD) + percentFormat.format(progress) + "...");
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
        // Wraps this activity, the view and a join point built from onClickJoinPoint in a
        // FaultRecordLogClickClosure, and hands it to FastClickFilterAspect.
        FastClickFilterAspect.getInstance().filterFastClick(new FaultRecordLogClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
    }

    static final void onDownloadButtonClick(FaultRecordLogActivity activity, View v, JoinPoint joinPoint) {
        // Starts the chain at step 0 only for the download button. The button is disabled first so
        // that a second press cannot start a parallel chain; the failure, disconnect and
        // completion paths re-enable it.
        if (v.getId() == activity.downloadButton.getId()) {
            activity.downloadButton.setEnabled(false);
            activity.handler.sendEmptyMessage(0);
        }
    }

}
