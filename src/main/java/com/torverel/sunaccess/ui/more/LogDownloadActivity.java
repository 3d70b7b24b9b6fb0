/*
 * Lists the log files reported by the device and downloads the checked ones one at a time over
 * Bluetooth. Message 10 queries the log status and fills the adapter. After the storage permission
 * is granted, the download button sends message 0, which walks the list with the handler's index.
 * For each checked entry, message 1 sends a Modbus write naming the file, then message 2 pulls it
 * by Ymodem, and every outcome sends message 0 again. Once the index passes the end, message 3
 * resets the walk and, if any file arrived, offers to open the file list.
 */
package com.torverel.sunaccess.ui.more;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.common.utils.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.log.LogUploadAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.utils.ByteUtils;
import com.torverel.sunaccess.utils.CommandFactory;
import com.torverel.sunaccess.utils.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.LogUpload;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.YmodemClient;
import com.torverel.sunaccess.widget.PromptDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class LogDownloadActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView downloadListView;
    private LogUploadAdapter downloadAdapter;
    private Button downloadButton;

    private TextView titleView;
    private TextView optionView;
    private ImageView backButton;
    private CheckBox selectAllCheckBox;

    /**
     * Replaced as a whole by each successful status query; the checked flag on each entry is the
     * selection that step 0 reads.
     */
    private List<LogUpload> logUploadList = new ArrayList<>();
    private ModbusClient modbusClient;
    /**
     * Shared by the write-command and transfer retries of the current file and reset only in step
     * 1. Each retry adds 1 and retries stop at 3, so a file gets at most four attempts in total.
     */
    private int retryCount = 0;
    private YmodemClient ymodemClient;

    private MainApplication mainApp;
    /**
     * Reset at the start of each batch and cleared by any non-empty file copied out; step 3 shows
     * the prompt only when it is false.
     */
    private boolean nothingDownloaded = true;
    // Set in onDestroy. Steps and retries that arrive afterwards are ignored.
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_log_download);

        this.initViews();

        this.initData();

        this.initListeners();

        // Queries the device's log list as soon as the screen opens.
        this.handler.sendEmptyMessage(10);
    }

    private void initViews() {
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.backButton = (ImageView) this.findViewById(R.id.iv_back);
        this.optionView = (TextView) this.findViewById(R.id.tv_option);
        this.downloadButton = (Button) this.findViewById(R.id.btn_download);

        this.selectAllCheckBox = (CheckBox) this.findViewById(R.id.cb_all_checked);

        this.downloadListView = (RecyclerView) this.findViewById(R.id.rv_download_list);
    }

    private void initData() {
        // Tag true lets the select-all listener act. It is set false around checked-state changes
        // made by code, so those changes do not overwrite every item.
        this.selectAllCheckBox.setTag(true);
        this.titleView.setText(R.string.I18N_COMMON_LOG_DOWNLOAD);
        this.optionView.setText(R.string.I18N_COMMON_FILE_LIST_TITLE);
        this.optionView.setVisibility(View.VISIBLE);
        this.mainApp = MainApplication.getInstance();
        this.downloadAdapter = new LogUploadAdapter(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        this.downloadListView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getResources()
                .getDrawable(R.drawable.shape_divider_line), true, true);
        this.downloadListView.addItemDecoration(decoration);
        this.downloadListView.setAdapter(this.downloadAdapter);
    }

    private void initListeners() {
        this.optionView.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);

        this.downloadAdapter.setOnItemCheckListener(new LogUploadAdapter.OnItemCheckListener() {

            @Override
            public void onItemCheckChanged(boolean allUnchecked) {
                if (allUnchecked) {
                    downloadButton.setEnabled(allUnchecked);
                } else {
                    downloadButton.setEnabled(computeSelectAllState(allUnchecked));
                    selectAllCheckBox.setTag(false);
                    selectAllCheckBox.setChecked(allUnchecked);
                    selectAllCheckBox.setTag(true);
                }
            }
        });

        this.selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user toggles get through. The new state is applied to every entry, and the
                // button is enabled only when everything becomes checked.
                boolean flag = (boolean) selectAllCheckBox.getTag();
                if (flag) {
                    downloadButton.setEnabled(isChecked);
                    setAllChecked(isChecked);
                    downloadAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.backButton.getId()) {
            this.finish();
        } else if (v.getId() == this.optionView.getId()) {
            // The file list opens only after the storage permission is granted; a denial does
            // nothing.
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    LogFileListActivity.start(context);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {

                }
            });

        } else if (v.getId() == this.downloadButton.getId()) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // Starts a batch. Index is -1 here, so step 0's pre-increment begins at entry
                    // 0, and the disabled button keeps a second batch from starting.
                    nothingDownloaded = true;
                    downloadButton.setEnabled(false);
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {

                }
            });
        }
    }

    Handler handler = new Handler() {

        // Index -1 means no walk is running. Upload is the entry being handled by steps 1 and 2
        // and stays set between messages.
        private int index = -1;
        private LogUpload upload;

        @Override
        public void handleMessage(Message msg) {
            // Set after onDestroy, so late Modbus or Ymodem callbacks cannot drive the dialog or
            // views.
            if (destroyed) {
                return;
            }
            if (!MainApplication.getInstance().getBluetooth().isConnected()) {
                // A lost link aborts the batch. Index goes back to -1 so the next batch restarts
                // at the first entry, and the button reflects whether any entry is still checked.
                index = -1;
                downloadButton.setEnabled(computeSelectAllState(false));
                dismissProgressDialog();
                showToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            switch (msg.what) {
                //查询日志状态
                case 10:
                    // Created lazily here; downloadRecord replaces it on every attempt.
                    if (modbusClient == null) {
                        modbusClient = new ModbusClient(context);
                    }
                    byte[] queryLogStatusData = CommandFactory.buildReadCommand(context, "查询日志状态");
                    modbusClient.send(queryLogStatusData, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            byte[] data = ByteUtils.parseLogData(buffer);
                            List<LogUpload> parsed = CommandFactory.parseLogUploads(data);
                            // A null or empty parse keeps the list already shown instead of
                            // clearing it.
                            if (parsed == null || parsed.size() <= 0) {
                                return;
                            }
                            logUploadList = parsed;
                            downloadAdapter.setData(logUploadList);
                            downloadAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int code) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                    break;
                case 0:
                    // Example: three entries with only entry 1 checked. Index 0 is unchecked and
                    // sends 0 again; index 1 is checked and sends 1; after the transfer, 0 moves
                    // to index 2, which is unchecked; then index 3 reaches the size and sends 3.
                    index++;
                    if (index < logUploadList.size()) {
                        if (logUploadList.get(index).isChecked()) {
                            upload = logUploadList.get(index);
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                    break;
                case 1:
                    retryCount = 0;
                    downloadRecord(upload);
                    break;
                case 2:
                    downloadLogFile(upload);
                    break;
                case 3:
                    // Ends the walk. The button is re-enabled whatever is currently checked.
                    index = -1;
                    downloadButton.setEnabled(true);
                    dismissProgressDialog();
                    if (!nothingDownloaded) {
                        PromptDialog promptDialog = new PromptDialog(context,
                                getString(R.string.title_prompt_desc),
                                getString(R.string.I18N_COMMON_DOWNLOAD_DIALOG_DESC),
                                new PromptDialog.OnButtonClickListener() {
                                    @Override
                                    public void onClick(boolean isConfirm, int layer) {
                                        if (isConfirm) {
                                            LogFileListActivity.start(context);
                                        }
                                    }
                                });
                        promptDialog.show();
                    }
                    break;
            }
        }
    };

    //是否全选
    private void setAllChecked(boolean selectAllChecked) {
        for (LogUpload upload : logUploadList) {
            upload.setChecked(selectAllChecked);
        }
    }

    //计算最终的单选框状态
    private boolean computeSelectAllState(boolean originState) {
        for (LogUpload upload : logUploadList) {
            if (upload.isChecked() == (!originState)) {
                originState = !originState;
                break;
            }
        }
        return originState;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops downloadRecord and the handler from acting on callbacks that arrive after
        // this point; removing messages clears queued steps and the delayed retry runnable.
        destroyed = true;
        //销毁所有handler任务
        handler.removeCallbacksAndMessages(null);
    }

    private void downloadRecord(final LogUpload upload) {
        if (destroyed) {
            return;
        }
        // Each attempt gets a fresh client, including retries that come from a failed transfer.
        modbusClient = new ModbusClient(context);
        this.showProgressDialog(getString(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_RECORD, upload.getName()));
        this.setProgressCancelable(false);
        // The write payload is the file type field (constant 1) followed by the entry's address, 2
        // bytes each, written as two registers.
        byte[] address = ByteUtils.toBytes(upload.getAddress(), 2);//地址
        byte[] fileType = ByteUtils.toBytes(1, 2);//文件类型
        byte[] values = ByteUtils.concat(fileType, address);
        byte[] downloadData = CommandFactory.buildWriteCommand(context, "数据格式", values, 2);
        modbusClient.send(downloadData, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Waits 200 ms before step 2 starts the Ymodem transfer.
                handler.sendEmptyMessageDelayed(2, 200);
            }

            @Override
            public void onFailure(int code) {
                // Retries at once while the count is below 3; after the fourth failure, it toasts
                // and moves on to the next entry.
                if (retryCount < 3) {
                    retryCount ++;
                    downloadRecord(upload);
                } else {
                    showToast(getString(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, upload.getName()));
                    handler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void downloadLogFile(final LogUpload upload) {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(upload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // Only an existing, non-empty file counts as downloaded. It is copied from the
                // app's files directory into the SunAccess folder on external storage under its
                // save name, then a media scan broadcast is sent for that copy.
                if (file != null && file.exists() && file.length() > 0) {
                    File externalSd = Environment.getExternalStorageDirectory();
                    File appDirectory = new File(externalSd, "SunAccess");
                    String sdcard = appDirectory.getPath();
                    FileUtils.copyFile(context.getFilesDir().getPath(), sdcard, upload.getSaveName());
                    //通知媒体库已更新
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanFileIntent.setData(Uri.fromFile(new File(sdcard, upload.getSaveName())));
                    sendBroadcast(scanFileIntent);
                    showToast(getString(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_SUCCESS, upload.getName()));
                    nothingDownloaded = false;
                } else {
                    showToast(getString(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_EMPTY, upload.getName()));
                }
                // Advances to the next entry after both the stored and the empty outcome.
                handler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void onFailure() {
                // A failed transfer restarts from the write command after 200 ms and uses the same
                // retry count, so write and transfer failures together are capped at four
                // attempts.
                if (retryCount < 3) {
                    retryCount ++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadRecord(upload);
                        }
                    }, 200);
                } else {
                    showToast(getString(R.string.I18N_COMMON_DOWNLOAD_DOWNLOAD_FAILED, upload.getName()));
                    handler.sendEmptyMessageDelayed(0, 200);
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onLoading(long current, long total) {
                // A total of 0 is skipped to avoid dividing by zero. Example: 512 of 2048 gives
                // 0.25, which is formatted as "25%" after the name.
                if (total != 0) {
                    NumberFormat numberFormat = NumberFormat.getPercentInstance();
                    numberFormat.setMinimumFractionDigits(0);
                    showProgressDialog(upload.getName() + getString(R.string.I18N_COMMON_DOWNLOAD_HAS_DOWNLOAD) + numberFormat.format((float) current / (float) total) + "...");
                }
            }
        });
    }
}
