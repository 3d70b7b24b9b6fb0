/*
 * Lists the device's log categories and downloads the checked ones over Bluetooth, one at a time.
 * onCreate queues message 10, which reads a status word over Modbus and turns it into the
 * LogUpload list shown by the adapter. After storage permission, the download button queues
 * message 0. The handler then walks logUploads with currentIndex: for each checked entry it sends
 * a write frame (startRecordDownload), and 200 ms after that succeeds it fetches the file by
 * YMODEM (downloadLogFile) and copies it into iscFiles. Every outcome queues 0 again, so the walk
 * always ends in message 3, which resets the index and offers to open LogFileListActivity.
 */
package com.torverel.libpv.ui.more.log;

import android.Manifest;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.LogDownloadInflaterAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class LogDownloadActivity extends BaseActivity implements View.OnClickListener {

    Button downloadButton;
    private CheckBox selectAllCheckBox;
    private RecyclerView downloadList;

    private LogDownloadInflaterAdapter logAdapter;

    private BaseApp bluetoothManager;
    private YmodemClient ymodemClient;
    private AES128ModbusClient modbusClient;
    private NavigationBar navigationBar;

    private List<LogUpload> logUploads = new ArrayList<>();
    /**
     * Set to true when a download run starts and cleared by any successful file save; message 3
     * shows the open-files prompt only when it is false.
     */
    boolean nothingDownloaded = true;
    /**
     * One retry budget per item, shared by the record request and the file transfer, and reset
     * only in message 1. Example: the request fails twice (count 2) and then succeeds, the
     * transfer fails once (count 3) and the request is retried; the next failure gives up and
     * moves on.
     */
    private int retryCount = 0;

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    /**
     * The category name travels in the "log_category_name" extra and is read back in setupList as
     * the navigation bar title.
     */
    public static void start(Activity context, String typeName) {
        Intent intent = new Intent(context, LogDownloadActivity.class);
        intent.putExtra("log_category_name", typeName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_log_download);

        findViews();
        setupList();
        setupListeners();

        // Queued only after the adapter exists, because the status reply fills logAdapter.
        messageHandler.sendEmptyMessage(10);
    }

    private void findViews() {
        downloadButton = (Button) findViewById(R.id.btn_download);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cb_all_checked);
        downloadList = (RecyclerView) findViewById(R.id.rv_download_list);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
    }

    private void setupList() {
        String typeName = getIntent().getStringExtra("log_category_name");
        navigationBar.setText(NavigationBar.Position.CENTER,typeName);
        // The tag works as a flag for the select-all listener: true means a change to this box is
        // applied to every item, false means the change only updates the box itself.
        selectAllCheckBox.setTag(true);

        bluetoothManager = BaseApp.getInstance();
        logAdapter = new LogDownloadInflaterAdapter(context);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        downloadList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources()
                .getDrawable(R.drawable.libpv_shape_divider_line), true, true);
        downloadList.addItemDecoration(itemDecoration);
        downloadList.setAdapter(logAdapter);
    }

    private void setupListeners() {
        downloadButton.setOnClickListener(this);
        logAdapter.setListener(new LogDownloadInflaterAdapter.ItemCheckListener() {
            @Override
            public void onItemChecked(boolean isChecked) {
                // A newly checked item enables the button, and select-all is ticked only when no
                // item is left unchecked.
                if (isChecked) {
                    downloadButton.setEnabled(isChecked);
                    //Check if all children are checked
                    selectAllCheckBox.setChecked(isAllChecked());
                } else {
                    // With false, hasCheckedItem returns true while any item is still checked, so
                    // the button stays enabled until the last item is cleared.
                    downloadButton.setEnabled(hasCheckedItem(isChecked));
                    //Disassociate tag and setOnCheckedChangeListener for selectAllCheckBox temporarily
                    selectAllCheckBox.setTag(false);
                    // The tag is false during this call so that unticking select-all does not also
                    // uncheck every other item.
                    selectAllCheckBox.setChecked(isChecked);
                    selectAllCheckBox.setTag(true);
                }
            }
        });
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((boolean) selectAllCheckBox.getTag()) {
                    downloadButton.setEnabled(isChecked);
                    setAllChecked(isChecked);
                    // Redraws every row, since setAllChecked changes the items without telling the
                    // adapter.
                    logAdapter.notifyDataSetChanged();
                }
            }
        });
        // The listener is registered for the RIGHT position only; after storage permission is
        // granted it opens the saved-file list.
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View topBar, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT) {
                    ContextHolder.requestPermission(LogDownloadActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    LogFileListActivity.start(context);
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                }
                            });

                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.RIGHT});
    }

    @Override
    public void onClick(View view) {
        // Builds a JoinPoint from the static part and packs {this, view, joinPoint} in the order
        // that LogDownloadClickClosure.run reads. The real handling is in onClickAdvice, which
        // runs only when the aspect invokes that closure.
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, view, joinPoint};
        aspect.filterFastClick(new LogDownloadClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    /**
     * Reacts only to the download button. Once permission is granted it clears the success flag
     * and disables the button so that a second run cannot start, then queues message 0 to begin
     * the walk. A denial does nothing.
     */
    static final void onClickAdvice(final LogDownloadActivity target, final View view, final JoinPoint joinPoint) {
        if (view.getId() == target.downloadButton.getId()) {
            ContextHolder.requestPermission(target,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            target.nothingDownloaded = true;
                            target.downloadButton.setEnabled(false);
                            target.messageHandler.sendEmptyMessage(0);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                        }
                    });
        }
    }

    /**
     * Filled by the static initializer below, so it is set before any instance's onClick can build
     * a JoinPoint from it.
     */
    private static JoinPoint.StaticPart clickJoinPoint = null;

    private static void initJoinPoints() {
        Factory factory = new Factory("LogDownloadActivity.java", LogDownloadActivity.class);
        clickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick",
                        "com.torverel.libpv.ui.more.log.LogDownloadActivity",
                        "android.view.View", "view", "", "void"), 170);
    }

    static {
        initJoinPoints();
    }

    /**
     * Returns true for an empty list.
     */
    private boolean isAllChecked() {
        for (LogUpload logUpload : logUploads) {
            if (!logUpload.isChecked()) {
                return false;
            }
        }
        return true;
    }

    private void setAllChecked(boolean isChecked) {
        for (LogUpload logUpload : logUploads) {
            logUpload.setChecked(isChecked);
        }
    }

    // Returns the inverse of isChecked if any item's state differs from it
    private boolean hasCheckedItem(boolean isChecked) {
        for (LogUpload logUpload : logUploads) {
            if (logUpload.isChecked() == !isChecked) {
                return !isChecked;
            }
        }
        return isChecked;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Modbus and YMODEM callbacks can still arrive after this, so handleMessage and
        // startRecordDownload check the flag as well as relying on the removed messages.
        destroyed = true;
        messageHandler.removeCallbacksAndMessages(null);
    }

    // 0: next item, 1: request record, 2: download file, 3: finished, 10: query log status
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        // Starts at -1 so that the first message 0 moves it to 0. Message 3 and a lost connection
        // set it back to -1, so the next run restarts from the first item.
        private int currentIndex = -1;
        private LogUpload currentLog;

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            // A lost connection aborts any step, the status query included. The button is
            // re-enabled only if some item is still checked.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                currentIndex = -1;
                downloadButton.setEnabled(hasCheckedItem(false));
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                case 0:
                    currentIndex++;
                    // Past the last item, the walk finishes through message 3.
                    if (currentIndex >= logUploads.size()) {
                        messageHandler.sendEmptyMessage(3);
                        return;
                    }
                    LogUpload logUpload = logUploads.get(currentIndex);
                    // Unchecked items are skipped by posting 0 again. Example: three items with
                    // only index 2 checked give 0 (index 0, skip), 0 (index 1, skip), 0 (index 2),
                    // then 1.
                    if (logUpload.isChecked()) {
                        currentLog = logUploads.get(currentIndex);
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        messageHandler.sendEmptyMessage(0);
                    }
                    break;
                case 1:
                    // Each item starts with a fresh retry budget here. Retries call
                    // startRecordDownload directly, so they do not reset it.
                    retryCount = 0;
                    startRecordDownload(currentLog);
                    break;
                case 2:
                    downloadLogFile(currentLog);
                    break;
                case 3:
                    currentIndex = -1;
                    // The button is enabled whatever the selection, unlike after a disconnect.
                    downloadButton.setEnabled(true);
                    dismissProgressDialog();
                    if (!nothingDownloaded) {
                        PromptDialog promptDialog = new PromptDialog(context,
                                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                                new PromptDialog.OnButtonClickListener() {
                                    @Override
                                    public void onClick(boolean isPositiveButton, int which) {
                                        if (isPositiveButton) {
                                            LogFileListActivity.start(context);
                                        }
                                    }
                                });
                        promptDialog.show();
                    }
                    break;
                case 10:
                    // The client is kept for repeat queries; startRecordDownload replaces it with
                    // a new one on every attempt.
                    if (modbusClient == null) {
                        modbusClient = new AES128ModbusClient(context);
                    }
                    byte[] command = ModbusUtils.buildOperationReadFrame(context, "查询日志状态");
                    modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            // Replaces the list with the entries chosen from the status word. The
                            // adapter is updated only when at least one entry results.
                            logUploads = ModbusUtils.filterLogUploadsBySignbit(ByteUtils.bytesToLong(data));
                            if (logUploads != null && logUploads.size() > 0) {
                                logAdapter.setLogs(logUploads);
                                logAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    private void startRecordDownload(final LogUpload logUpload) {
        if (destroyed) {
            return;
        }
        // Shows a non-cancelable progress dialog while the request is in flight.
        modbusClient = new AES128ModbusClient(context);
        showProgressDialog(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD,
                logUpload.getName()));
        setProgressDialogCancelable(false);
        // The entry's address becomes 2 bytes and is prefixed with the 2-byte value 1, giving a
        // 4-byte payload for the write frame.
        byte[] time = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        byte[] data = ByteUtils.concat(ByteUtils.longToBytes(1L, 2), time);
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, "数据格式", data, 2);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // Success moves on to the file transfer after 200 ms.
                messageHandler.sendEmptyMessageDelayed(2, 200);
            }

            @Override
            public void onFailure(int errorCode) {
                // Retries at once, without delay, up to 3 times. After that it shows a failure
                // toast and continues with the next item.
                if (retryCount < 3) {
                    retryCount++;
                    startRecordDownload(logUpload);
                } else {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                            logUpload.getName()));
                    messageHandler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void downloadLogFile(final LogUpload logUpload) {
        // A new YMODEM client is made for each transfer.
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // Only a file that is present and non-empty counts as a success. It is copied by
                // calling copyFile with the app files directory, the external iscFiles directory
                // and the entry's save name.
                if (file != null && file.exists() && file.length() > 0) {
                    String androidFilePath = new File(Environment.getExternalStorageDirectory(),
                            "iscFiles").getPath();
                    FileUtils.copyFile(context.getFilesDir().getPath(), androidFilePath,
                            logUpload.getSaveName());
                    //Update folder after saving file
                    Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The scan targets the copied file in iscFiles, not the one in the app files
                    // directory.
                    mediaIntent.setData(Uri.fromFile(new File(androidFilePath, logUpload.getSaveName())));
                    sendBroadcast(mediaIntent);
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS,
                            logUpload.getName()));
                    nothingDownloaded = false;
                } else {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY,
                            logUpload.getName()));
                }
                // The walk always advances after this callback, even when the file was empty.
                messageHandler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void onFailure() {
                // A failed transfer restarts from the record request after 200 ms and uses the
                // same retry budget as the request.
                if (retryCount < 3) {
                    retryCount++;
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startRecordDownload(logUpload);
                        }
                    }, 200);
                } else {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                            logUpload.getName()));
                    messageHandler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onLoading(long current, long total) {
                // Skips updates while total is 0, so no NaN or infinite percentage is shown.
                // Example: current 512 and total 2048 give 0.25, which is formatted as "25%".
                if (total != 0) {
                    NumberFormat numberFormat = NumberFormat.getPercentInstance();
                    numberFormat.setMinimumFractionDigits(0);
                    showProgressDialog(logUpload.getName() +
                            ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD) +
                            numberFormat.format((double) current / (double) total) + "...");
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
