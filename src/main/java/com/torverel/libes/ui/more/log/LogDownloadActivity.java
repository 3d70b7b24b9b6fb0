/*
 * Lets the user pick log records from a connected device and saves each checked one to external
 * storage. On creation a status read fills the checklist. A filtered download click then drives
 * messageHandler through a chain of steps: find the next checked record, write a control frame
 * naming it, fetch the file through YmodemClient, copy it into the iscFiles folder, and move on.
 * Each step posts the next as a message, so steps run one after another on the Handler's thread,
 * and a Bluetooth disconnect or onDestroy ends the chain. The select-all box and the per-item
 * callbacks keep the download button's enabled state in step with the selection.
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
import com.torverel.libes.R;
import com.torverel.libes.logs.LogSelectAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志下载
 */
public class LogDownloadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Describes the onClick execution for the join point built on each click; it is filled once by
     * the static initializer before any instance exists.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    private BaseApp bluetoothClient;
    private YmodemClient ymodemClient;
    /**
     * Step 10 creates this client only if none exists yet, while requestDownload replaces it with
     * a fresh one on every attempt, retries included.
     */
    private AES128ModbusClient aesModbusClient;

    Button downloadButton;

    private CheckBox selectAllCheckBox;
    private RecyclerView downloadList;
    private NavigationBar navigationBar;

    private LogSelectAdapter downloadAdapter;

    /**
     * Records from the last status read; the handler walks them by index, and the checkbox logic
     * reads and sets their checked flags.
     */
    private List<LogUpload> logUploads = new ArrayList<>();

    /**
     * Set back to true when a download run starts and cleared by any non-empty file that is saved;
     * step 3 shows its prompt only when this is false.
     */
    boolean nothingDownloaded = true;

    /**
     * Shared by the control write and the file transfer of the current record and reset only in
     * step 1, so one record gets at most three retries across both stages together.
     */
    private int retryCount = 0;

    /**
     * Set in onDestroy. Steps and retries that arrive afterwards are ignored.
     */
    private boolean destroyed = false;

    static {
        initJoinPoints();
    }

    // Static join point for the AspectJ advice woven around onClick.
    private static void initJoinPoints() {
        Factory factory = new Factory("LogDownloadActivity.java", LogDownloadActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.more.log.LogDownloadActivity",
                        "android.view.View", "view", "", "void"), 166);
    }

    /**
     * The title travels as the log_category_name extra and becomes the centre navigation text in
     * initRecyclerView.
     */
    public static void start(Activity activity, String title) {
        Intent intent = new Intent(activity, LogDownloadActivity.class);
        intent.putExtra("log_category_name", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_log_download);
        initViews();
        initRecyclerView();
        setListeners();
        // Step 10 reads the device's log status; the list stays empty until that reply arrives.
        messageHandler.sendEmptyMessage(10);
    }

    private void initViews() {
        downloadButton = (Button) findViewById(R.id.btn_download);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cb_all_checked);
        downloadList = (RecyclerView) findViewById(R.id.rv_download_list);
        navigationBar = (NavigationBar) findViewById(R.id.libes_log_down_navigation_title);
    }

    private void initRecyclerView() {

        String title = getIntent().getStringExtra("log_category_name");
        navigationBar.setText(NavigationBar.Position.CENTER, title);
        // A true tag means checkbox changes come from the user and should spread to every item;
        // setListeners flips it to false around programmatic changes.
        selectAllCheckBox.setTag(true);
        bluetoothClient = BaseApp.getInstance();

        downloadAdapter = new LogSelectAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        downloadList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerAdapter =
                new DividerItemDecoration(getResources().getDrawable(R.drawable.libes_shape_divider_line), true, true);
        downloadList.addItemDecoration(dividerAdapter);
        downloadList.setAdapter(downloadAdapter);

    }

    private void setListeners() {
        downloadButton.setOnClickListener(this);

        downloadAdapter.setListener(new LogSelectAdapter.LogSelectListener() {
            @Override
            public void onSelectionChanged(boolean isChecked) {
                // Checking an item always enables download; unchecking keeps the button enabled
                // only if another item is still checked, and also clears the select-all box.
                if (isChecked) {
                    downloadButton.setEnabled(isChecked);
                } else {
                    downloadButton.setEnabled(resolveEnabledState(isChecked));
                    // With the tag false, the select-all listener ignores the setChecked call
                    // below, so the other items keep their checks instead of all being cleared.
                    selectAllCheckBox.setTag(false);
                    selectAllCheckBox.setChecked(isChecked);
                    selectAllCheckBox.setTag(true);
                }
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean tag = (Boolean) selectAllCheckBox.getTag();
                if (tag) {
                    downloadButton.setEnabled(isChecked);
                    setAllChecked(isChecked);
                    downloadAdapter.notifyDataSetChanged();
                }
            }
        });

        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT) {
                    // Viewing saved files needs storage permission; if it is denied, nothing
                    // happens.
                    ContextHolder.requestPermission(LogDownloadActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE",
                            new ContextHolder.PermissionCallback() {
                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                }

                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    LogFileListActivity.start(context);
                                }
                            });

                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.RIGHT});

    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        // Position in logUploads of the record being handled: -1 before a run, so the first step-0
        // increment lands on 0, and set back to -1 when a run ends or the link drops.
        private int index = -1;
        private LogUpload currentUpload;

        @Override
        public void handleMessage(Message msg) {

            if (destroyed) {
                return;
            }

            // Every step first checks the Bluetooth link; if it has dropped, the run is abandoned
            // and no further message is sent, so the next click starts again from the first
            // record.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                index = -1;
                downloadButton.setEnabled(resolveEnabledState(false));
                dismissProgressDialog();
                showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            switch (msg.what) {

                // Example with three records where only the second is checked: index 0 is skipped,
                // index 1 goes to step 1, after its download step 0 skips index 2, and index 3
                // reaches step 3.
                case 0:
                    index++;
                    if (index < logUploads.size()) {
                        if (logUploads.get(index).isChecked()) {
                            currentUpload = logUploads.get(index);
                            messageHandler.sendEmptyMessage(1);
                        } else {
                            messageHandler.sendEmptyMessage(0);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(3);
                    }
                    break;

                case 1:
                    // Each new record gets a full retry allowance; retries call requestDownload
                    // directly and bypass this reset.
                    retryCount = 0;
                    requestDownload(currentUpload);
                    break;

                case 2:
                    // Reached 200 ms after the control write succeeds, for the record chosen in
                    // step 0.
                    downloadFile(currentUpload);
                    break;

                case 3:
                    // Ends the run: the index is rewound for the next click and the button is
                    // re-enabled whatever the selection is.
                    index = -1;
                    downloadButton.setEnabled(true);
                    dismissProgressDialog();
                    if (!nothingDownloaded) {
                        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                                new PromptDialog.OnButtonClickListener() {
                                    @Override
                                    public void onClick(boolean isCancel, int which) {
                                        // Only when the dialog reports isCancel as true is the
                                        // file list opened.
                                        if (isCancel) {
                                            LogFileListActivity.start(context);
                                        }
                                    }
                                }).show();
                    }
                    break;

                case 10:
                    if (aesModbusClient == null) {
                        aesModbusClient = new AES128ModbusClient(context);
                    }

                    // The reply is converted to a long and filtered by ModbusUtils into the record
                    // list; the adapter is refreshed only when that list is non-empty, and a
                    // failed read leaves everything unchanged.
                    byte[] readCmd = ModbusUtils.buildOperationReadFrame(context, "查询日志状态");
                    aesModbusClient.sendCommand(readCmd, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] responseData) {
                            long status = ByteUtils.bytesToLong(responseData);
                            logUploads = ModbusUtils.filterLogUploadsBySignbit(status);
                            if (logUploads != null && logUploads.size() > 0) {
                                downloadAdapter.setItems(logUploads);
                                downloadAdapter.notifyDataSetChanged();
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

    /**
     * Static, so the activity arrives as a parameter; it runs only when the fast-click filter lets
     * the click through, acts only for the download button, and starts nothing until storage
     * permission is granted.
     */
    static final void handleDownloadClick(final LogDownloadActivity activity, View view, JoinPoint joinPoint) {
        if (view.getId() == activity.downloadButton.getId()) {
            ContextHolder.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE",
                    new ContextHolder.PermissionCallback() {
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                        }

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            activity.nothingDownloaded = true;
                            // Disabling the button keeps a second run from starting while the
                            // first walks the list; step 3 or a disconnect enables it again.
                            activity.downloadButton.setEnabled(false);
                            activity.messageHandler.sendEmptyMessage(0);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // The click aspect decides whether handleDownloadClick runs.
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        // The order must match the casts in LogDownloadClickClosure.run: activity, view, join
        // point.
        Object[] state = {this, v, joinPoint};
        aspect.filterFastClick(new LogDownloadClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    /**
     * 设置全部选中
     */
    private void setAllChecked(boolean isChecked) {
        // This changes only the flags; the caller must notify the adapter afterwards to redraw the
        // boxes.
        for (LogUpload logUpload : logUploads) {
            logUpload.setChecked(isChecked);
        }
    }

    /**
     * 解析下载按钮的状态
     */
    private boolean resolveEnabledState(boolean isChecked) {

        // Returns !isChecked as soon as any item's flag differs from isChecked, and otherwise
        // returns isChecked. Called with false, it answers whether any item is checked: [off, on]
        // gives true and [off, off] gives false.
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
        destroyed = true;
        // Passing null removes every pending message and posted retry Runnable, so delayed steps
        // and queued requestDownload calls never fire after destruction.
        messageHandler.removeCallbacksAndMessages(null);

    }

    private void requestDownload(final LogUpload logUpload) {
        if (destroyed) {
            return;
        }

        aesModbusClient = new AES128ModbusClient(context);
        showProgressDialog(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD,
                logUpload.getName()));

        // The user cannot dismiss the dialog while a record is in progress; only step 3 or a
        // disconnect closes it.
        setProgressDialogCancelable(false);

        // The payload is a 2-byte count of 1 followed by the record's address in 2 bytes, written
        // under the data-format label.
        byte[] indexBytes = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        byte[] lengthBytes = ByteUtils.longToBytes(1L, 2);

        byte[] controlCmd = ModbusUtils.buildOperationWriteFrame(context, "数据格式",
                ByteUtils.concat(lengthBytes, indexBytes), 2);

        aesModbusClient.sendCommand(controlCmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] responseData) {
                // The next step goes through the handler so that the link and destroyed checks run
                // again before the transfer.
                messageHandler.sendEmptyMessageDelayed(2, 200);
            }

            @Override
            public void onFailure(int errorCode) {
                // retryCount climbs from 0 to 3, allowing four attempts in all before the record
                // is reported as failed and the run moves on.
                if (retryCount < 3) {
                    retryCount++;
                    // This retry runs immediately, with no delay and no handler hop, so only the
                    // destroyed check at the top of requestDownload stops it after onDestroy.
                    requestDownload(logUpload);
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

    private void downloadFile(final LogUpload logUpload) {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File curDownfile) {
                // A missing or zero-length file counts as empty, not as failed, and is not
                // retried.
                if (curDownfile != null && curDownfile.exists() && curDownfile.length() > 0) {
                    String path = new File(Environment.getExternalStorageDirectory(), "iscFiles").getPath();
                    // Copies the saved file from the app's files directory into external iscFiles,
                    // the folder LogFileListActivity lists.
                    FileUtils.copyFile(context.getFilesDir().getPath(), path, logUpload.getSaveName());

                    // The media scan broadcast asks the system to index the copied file so that
                    // other apps browsing storage can see it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(path, logUpload.getSaveName());
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    LogDownloadActivity.this.sendBroadcast(mediaScanIntent);

                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS,
                            logUpload.getName()));
                    nothingDownloaded = false;
                } else {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY,
                            logUpload.getName()));
                }
                // Whether the file was saved or empty, the run moves to the next record after 200
                // ms.
                messageHandler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void onFailure() {
                if (retryCount < 3) {
                    retryCount++;
                    // A failed transfer restarts from the control write, not just the transfer,
                    // and shares the retry count with requestDownload.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestDownload(logUpload);
                        }
                    }, 200);

                } else {
                    showLongToast(ResourceStrings.getFormattedById(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED,
                            logUpload.getName()));
                    messageHandler.sendEmptyMessageDelayed(0, 200);
                }

            }

            @Override
            public void onLoading(long completeSize, long totalSize) {
                // A zero total would make the ratio infinite or NaN. Example: 512 of 2048 bytes
                // gives 0.25, shown as 25%.
                if (totalSize != 0) {
                    NumberFormat percentInstance = NumberFormat.getPercentInstance();
                    percentInstance.setMinimumFractionDigits(0);
                    showProgressDialog(logUpload.getName()
                            + ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD)
                            + percentInstance.format((double) completeSize / totalSize) + "...");
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

}
