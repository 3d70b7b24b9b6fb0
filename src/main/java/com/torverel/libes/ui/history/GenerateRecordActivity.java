/*
 * Downloads charge and discharge record files from a Bluetooth-connected device and shows them on
 * two pages: a daily curve and a period bar chart. Each download runs as a chain of numbered steps
 * on messageHandler, where each Modbus or Ymodem callback posts the next step number. recordQuery
 * is the state shared by the steps: the primary and backup log uploads chosen by the current page
 * or period type, plus the names of the two downloaded files in path and remark. Each data-format
 * read sets useAggregatedQuery, which later picks hex or CSV parsing in refreshRecordLists.
 * refreshing keeps a second swipe from starting another chain while one runs.
 */
package com.torverel.libes.ui.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import com.lzy.widget.tab.CircleIndicator;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.Operation;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libes.R;
import com.torverel.libes.tabs.TabPagerAdapter;
import com.torverel.libes.bean.LogUploadInfo;
import com.torverel.libes.ui.history.chart.GenerateBarFragment;
import com.torverel.libes.ui.history.chart.PowerCurveFragment;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class GenerateRecordActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private VerticalSwipeRefreshLayout swipeRefresh;
    private ViewPager viewPager;
    private CircleIndicator indicator;

    private String[] tabNames;
    private List<Fragment> fragments;
    private TabPagerAdapter pagerAdapter;
    /**
     * Second pager page; its type (0, 1 or 2) picks both the upload pair and the date pattern used
     * to parse the files.
     */
    private GenerateBarFragment periodRecordFragment;
    /**
     * First pager page, fed from the 209/210 upload pair.
     */
    private PowerCurveFragment dailyRecordFragment;
    /**
     * getUpload is the upload downloaded as charge records and getBackupUpload the one downloaded
     * as discharge records; path and remark hold the names of those two downloaded files.
     */
    private LogUploadInfo recordQuery;

    /**
     * Each step builds a new client and stores it here, replacing the previous one.
     */
    private AES128ModbusClient modbusClient;
    private YmodemClient ymodemClient;
    /**
     * Set by each data-format read: true only when the register reads back 1, which switches
     * parsing from readCsvRecords to readHexRecords.
     */
    private boolean useAggregatedQuery = false;

    /**
     * Failed rated-power reads in the current chain; reset to 0 at step 0 and stopped after 3
     * retries.
     */
    private int retryCount = 0;
    /**
     * Set by a swipe refresh and cleared wherever the chain stops, so the next swipe can start a
     * new one.
     */
    private boolean refreshing = false;

    /**
     * initData creates periodRecordFragment and the adapter that initListeners reads, so the three
     * calls must run in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_generate_record);
        initViews();
        initData();
        initListeners();
    }

    /** Step held while the activity is not resumed, -1 when none. */
    private int pendingStep = -1;

    /**
     * Drives the download chain: each case starts one request whose callback posts the next step,
     * in the order 0, 1, 2, 10, 20, 31, 32, 33, 34. Built with the no-argument Handler
     * constructor, it runs on the looper of the thread that creates the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while the activity is not resumed is held and posted again
            // on resume.
            if (!isResumed) {
                pendingStep = msg.what;
                return;
            }
            // A dropped link stops the chain here and clears refreshing so a later swipe can start
            // again.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                refreshing = false;
                dismissProgressDialog();
                return;
            }
            switch (msg.what) {
                // The dialog stays non-cancelable for the whole chain; it is dismissed on a
                // failure path or when the discharge download finishes.
                case 0:
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    setProgressDialogCancelable(false);
                    // 发电记录/放电记录 (209/210) 查询前，先查下额定功率
                    if (recordQuery != null && (209 == recordQuery.getUpload().getAddress() ||
                            210 == recordQuery.getBackupUpload().getAddress())) {
                        // Reset before the first attempt, so each chain gets its own three
                        // retries.
                        retryCount = 0;
                        queryStoragePowerRating();
                    } else {
                        messageHandler.sendEmptyMessage(1);
                    }
                    break;
                // 设置数据格式。回复执行后，再读回数据格式。
                case 1:
                    writeDataFormat();
                    break;
                case 2:
                    readDataFormat();
                    break;
                // 下载发电记录前，先要写功能选择寄存器。成功后，再读取数据。
                case 10:
                    writeFunctionSelect();
                    break;
                // 下载发电记录
                case 20:
                    downloadChargeRecords();
                    break;
                // 设置数据格式，回复执行后，再读回数据格式
                case 31:
                    writeDataFormatAfterChargeDownload();
                    break;
                case 32:
                    readDataFormatAfterChargeDownload();
                    break;
                // 放电记录前，先要写功能寄存器
                case 33:
                    writeFunctionSelectForDischarge();
                    break;
                // 下载放电记录
                case 34:
                    downloadDischargeRecords();
                    break;

            }
        }
    };

    private void initViews() {
        navigationBar = findViewById(R.id.navigation_title);
        swipeRefresh = findViewById(R.id.swipe_container);
        viewPager = findViewById(R.id.vp_pages);
        indicator = findViewById(R.id.ci_indicator);
    }

    private void initData() {
        swipeRefresh.setColorSchemeResources(R.color.swipe_color);
        tabNames = getResources().getStringArray(R.array.libes_barchart_name_list);
        // Page 0 is the one shown when the pager starts, so its name is the first title.
        navigationBar.setText(NavigationBar.Position.CENTER, tabNames[0]);
        recordQuery = new LogUploadInfo();

        // Page 0 starts with the 209/210 pair, the same pair onPageSelected restores for page 0.
        LogUpload upload = ModbusUtils.findLogUpload(209);
        recordQuery.setUpload(upload);
        LogUpload backupUpload = ModbusUtils.findLogUpload(210);
        recordQuery.setBackupUpload(backupUpload);

        fragments = new ArrayList<>();
        periodRecordFragment = new GenerateBarFragment();
        periodRecordFragment.setListener(new GenerateBarFragment.OnTypeChangedListener() {

            // A type change swaps in that type's uploads and starts the chain straight away;
            // refreshing is neither checked nor set on this path.
            @Override
            public void onTypeChanged(int type) {
                setUploadsForTab(type);
                messageHandler.sendEmptyMessage(0);
            }
        });
        dailyRecordFragment = new PowerCurveFragment();
        dailyRecordFragment.setListener(new PowerCurveFragment.OnLoadListener() {
            @Override
            public void load() {
                messageHandler.sendEmptyMessage(0);
            }
        });
        // Add order is page order: the daily curve is page 0 and the bar chart page 1, which
        // onPageSelected and onRefresh rely on.
        fragments.add(dailyRecordFragment);
        fragments.add(periodRecordFragment);
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
    }

    private void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                navigationBar.setText(NavigationBar.Position.CENTER, tabNames[i] + "");
                // Changing pages only swaps the uploads; no download starts until a refresh or a
                // fragment callback.
                if (i == 0) {
                    LogUpload upload = ModbusUtils.findLogUpload(209);
                    recordQuery.setUpload(upload);
                    LogUpload backupUpload = ModbusUtils.findLogUpload(210);
                    recordQuery.setBackupUpload(backupUpload);
                } else {
                    setUploadsForTab(periodRecordFragment.getType());
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // This restores both period uploads of the chosen type.
                if (viewPager.getCurrentItem() == 1) {
                    setUploadsForTab(periodRecordFragment.getType());
                }
                // The swipe spinner is cleared at once; progress is shown in the progress dialog
                // instead.
                swipeRefresh.setRefreshing(false);
                // A swipe while a chain is still running is ignored.
                if (refreshing) {
                    return;
                }
                refreshing = true;
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Maps a period type to its upload pair: 0 gives 211/212, 1 gives 213/214, 2 gives 215/216;
     * any other value leaves recordQuery as it was.
     */
    private void setUploadsForTab(int position) {
        if (position == 0) {
            LogUpload upload = ModbusUtils.findLogUpload(211);
            recordQuery.setUpload(upload);
            LogUpload backupUpload = ModbusUtils.findLogUpload(212);
            recordQuery.setBackupUpload(backupUpload);
        } else if (position == 1) {
            LogUpload upload = ModbusUtils.findLogUpload(213);
            recordQuery.setUpload(upload);
            LogUpload backupUpload = ModbusUtils.findLogUpload(214);
            recordQuery.setBackupUpload(backupUpload);
        } else if (position == 2) {
            LogUpload upload = ModbusUtils.findLogUpload(215);
            recordQuery.setUpload(upload);
            LogUpload backupUpload = ModbusUtils.findLogUpload(216);
            recordQuery.setBackupUpload(backupUpload);
        }
    }

    /**
     * 读取储能/额定输出功率
     */
    private void queryStoragePowerRating() {
        // The same operation name builds the read frame and later finds the Operation whose base
        // value scales the reading.
        String buffer = "储能/额定输出功率";
        byte[] packet = ModbusUtils.buildOperationReadFrame(this, buffer);
        AES128ModbusClient client = new AES128ModbusClient(context);
        // This uses its own client rather than modbusClient. The chain moves on from onSuccess,
        // which also stores the rated power; a failure retries.
        client.sendCommand(packet, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(byte[] data) {
                // The next step is posted before the data is examined, so the chain goes on even
                // when data is null or 65535.
                messageHandler.sendEmptyMessage(1);
                BuglyLog.e(tag, "readStoragePowerRating=" + ByteUtils.bytesToInt(data));
                if (data != null) {
                    // A reading of 65535 leaves the rated power as it is, and 0 is replaced with 500. Any
                    // other value is scaled by the operation's base value before setRatedPower.
                    int power = ByteUtils.bytesToInt(data);
                    // 0xFFFF
                    if (power != 65535) {
                        if (power == 0) {
                            power = 500;
                        }
                        Operation operation = ModbusUtils.findOperation(context, buffer);

                        if (operation != null) {
                            // If the operation is not found, the rated power is left unchanged.
                            BaseApp.getInstance().setRatedPower(NumberConverter.scale(operation.getBaseValue(), power));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                // With retryCount reset at step 0, this allows three retries, four attempts in
                // all, before the chain ends with a failure toast.
                if (retryCount < 3) {
                    retryCount++;
                    queryStoragePowerRating();
                } else {
                    refreshing = false;
                    dismissProgressDialog();
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
            }
        });
    }

    /**
     * 写入数据格式寄存器
     */
    private void writeDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        // Encodes the value 1 in 2 bytes for the data-format register.
        byte[] data = ByteUtils.longToBytes(1L, 2);

        byte[] packet = ModbusUtils.buildOperationWriteFrame(context, "数据格式", data, 1);
        modbusClient.sendCommand(packet, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                // The read-back step is posted from onFinish, so moving on does not depend on
                // onSuccess or onFailure, which do nothing here.
                messageHandler.sendEmptyMessage(2);
            }

            @Override
            public void onSuccess(byte[] data) {

            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    /**
     * 读取数据格式寄存器
     */
    private void readDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        byte[] buffer = ModbusUtils.buildOperationReadFrame(context, "数据格式");
        modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                // Step 10 follows from onFinish whatever the read returned.
                messageHandler.sendEmptyMessage(10);
            }

            @Override
            public void onSuccess(byte[] data) {
                // Only a read-back of exactly 1 turns on hex parsing; null, any other value or a
                // failure selects CSV.
                if (data != null && ByteUtils.bytesToInt(data) == 1) {
                    useAggregatedQuery = true;
                } else {
                    useAggregatedQuery = false;
                }
            }

            @Override
            public void onFailure(int code) {
                useAggregatedQuery = false;
            }
        });
    }

    /**
     * 写入功能选择寄存器，发电记录
     */
    private void writeFunctionSelect() {
        modbusClient = new AES128ModbusClient(context);

        // The function-select value is the primary upload's address, for example 209 on the daily
        // page or 213 for period type 1.
        byte[] data = ByteUtils.longToBytes(recordQuery.getUpload().getAddress(), 2);

        byte[] packet = ModbusUtils.buildOperationWriteFrame(context, "功能选择", data, 1);
        modbusClient.sendCommand(packet, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(byte[] data) {
                // Only a successful write moves on, and the download starts 200 ms later.
                messageHandler.sendEmptyMessageDelayed(20, 200);
            }

            @Override
            public void onFailure(int code) {
                // A failed write ends the chain and clears refreshing so a swipe can try again.
                refreshing = false;
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

        });
    }

    /**
     * 下载发电记录数据
     */
    private void downloadChargeRecords() {
        // The next step is posted from onFinish, not onSuccess. A failed or empty download leaves
        // no charge file to pair with the discharge file.
        recordQuery.setPath(null);
        // Kept in the field so onDestroy can cancel a transfer that is still running.
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(recordQuery.getUpload(), new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(31);
            }

            @Override
            public void onLoading(long progress, long total) {
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setMinimumFractionDigits(0);
                // For example, 512 of 1024 gives 0.5, which the percent format shows as 50%.
                double percent = (double) progress / total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                showProgressDialog(
                        ResourceStrings.getStringById(R.string.I18N_COMMON_QUERY_CHARGE_DATA)
                                + numberFormat.format(percent) + "...");
            }

            @Override
            public void onSuccess(File file) {
                // path holds the charge file name; a missing or empty file leaves it empty.
                if (file != null && file.exists() && file.length() > 0) {
                    recordQuery.setPath(file.getName());
                }
            }

            @Override
            public void onFailure() {
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }
        });
    }

    /**
     * 下载发电记录之后，再次设置数据格式。
     */
    private void writeDataFormatAfterChargeDownload() {
        modbusClient = new AES128ModbusClient(context);
        // Same data-format write as step 1, repeated between the two downloads and again followed
        // by a read-back.
        byte[] data = ByteUtils.longToBytes(1, 2);

        byte[] packet = ModbusUtils.buildOperationWriteFrame(context, "数据格式", data, 1);
        modbusClient.sendCommand(packet, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(32);
            }

            @Override
            public void onSuccess(byte[] data) {

            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    /**
     * 下载发电记录之后，再次读取数据格式
     */
    private void readDataFormatAfterChargeDownload() {
        modbusClient = new AES128ModbusClient(context);
        byte[] buffer = ModbusUtils.buildOperationReadFrame(context, "数据格式");
        modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(33);
            }

            @Override
            public void onSuccess(byte[] data) {
                // This second read overwrites the flag, so the value read here decides how both
                // files are parsed in refreshRecordLists.
                if (data != null && ByteUtils.bytesToInt(data) == 1) {
                    useAggregatedQuery = true;
                } else {
                    useAggregatedQuery = false;
                }
            }

            @Override
            public void onFailure(int code) {
                useAggregatedQuery = false;
            }
        });
    }

    /**
     * 写功能选择寄存器，放电记录
     */
    private void writeFunctionSelectForDischarge() {
        modbusClient = new AES128ModbusClient(context);
        // Uses the backup upload's address, for example 210 on the daily page.
        byte[] data = ByteUtils.longToBytes(recordQuery.getBackupUpload().getAddress(), 2);

        byte[] packet = ModbusUtils.buildOperationWriteFrame(context, "功能选择", data, 1);
        modbusClient.sendCommand(packet, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(byte[] data) {
                // Mirrors step 10: success waits 200 ms before the discharge download, and failure
                // ends the chain.
                messageHandler.sendEmptyMessageDelayed(34, 200);
            }

            @Override
            public void onFailure(int code) {
                refreshing = false;
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }
        });
    }

    /**
     * 下载放电记录
     */
    private void downloadDischargeRecords() {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(recordQuery.getBackupUpload(), new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onFinish() {
                // Last step of the chain: clears refreshing and closes the dialog.
                refreshing = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                NumberFormat format = NumberFormat.getPercentInstance();
                format.setMinimumFractionDigits(0);
                double percent = (double) progress / total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                showProgressDialog(
                        ResourceStrings.getStringById(R.string.I18N_COMMON_QUERY_DISCHARGE_DATA)
                                + format.format(percent) + "...");
            }

            @Override
            public void onSuccess(final File file) {
                if (file != null && file.exists() && file.length() > 0) {
                    // remark holds the discharge file name, paired with the charge file name put
                    // in path at step 20.
                    recordQuery.setRemark(file.getName());
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                    refreshRecordLists();
                } else {
                    // Clearing path makes refreshRecordLists pass nulls, so the chart is emptied
                    // instead of showing the charge file alone.
                    recordQuery.setPath(null);
                    refreshRecordLists();
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                }
            }

            @Override
            public void onFailure() {
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }
        });
    }

    /**
     * Parses the two downloaded files and hands them to the page that matches recordQuery's
     * uploads; if either file name is empty, that page gets nulls.
     */
    private void refreshRecordLists() {
        // The 209/210 pair marks the daily page, whose dates use yyyy-MM-dd and whose hex parsing
        // passes 3 and 1.
        if (209 == recordQuery.getUpload().getAddress() || (recordQuery.getBackupUpload() != null && 210
                == recordQuery.getBackupUpload().getAddress())) {
            if (!TextUtils.isEmpty(recordQuery.getPath())
                    && !TextUtils.isEmpty(recordQuery.getRemark())) {
                List<RecordBean> charge_s;
                List<RecordBean> discharge_s;
                if (useAggregatedQuery) {
                    charge_s = FileUtils.readHexRecords(context, recordQuery.getPath(), "yyyy-MM-dd", 3, 1);
                    discharge_s = FileUtils.readHexRecords(context, recordQuery.getRemark(), "yyyy-MM-dd", 3, 1);
                } else {
                    charge_s = FileUtils.readCsvRecords(context, recordQuery.getPath(), "yyyy-MM-dd");
                    discharge_s = FileUtils.readCsvRecords(context, recordQuery.getRemark(), "yyyy-MM-dd");
                }
                dailyRecordFragment.setRecords(charge_s, discharge_s, 0);
            } else {
                dailyRecordFragment.setRecords(null, null, 0);
            }
            return;
        }
        // Type 0 gives yyyy-MM with length 2, types 1 and 2 give yyyy with length 1, and any other
        // type gives yyyy-MM with length 2.
        if (!TextUtils.isEmpty(recordQuery.getPath()) && !TextUtils.isEmpty(recordQuery.getRemark())) {
            String pattern = "yyyy-MM";
            int length_per_record = 1;
            if (periodRecordFragment.getType() == 0) {
                pattern = "yyyy-MM";
                length_per_record = 2;
            } else if (periodRecordFragment.getType() == 1) {
                pattern = "yyyy";
            } else if (periodRecordFragment.getType() == 2) {
                pattern = "yyyy";
            } else {
                length_per_record = 2;
            }
            List<RecordBean> charge_s, discharge_s;
            if (useAggregatedQuery) {
                charge_s = FileUtils.readHexRecords(context, recordQuery.getPath(), pattern, length_per_record, 4);
                discharge_s = FileUtils.readHexRecords(context, recordQuery.getRemark(), pattern, length_per_record, 4);
            } else {
                charge_s = FileUtils.readCsvRecords(context, recordQuery.getPath(), pattern);
                discharge_s = FileUtils.readCsvRecords(context, recordQuery.getRemark(), pattern);
            }
            periodRecordFragment.setData(charge_s, discharge_s, 0);
        } else {
            periodRecordFragment.setData(null, null, 0);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sends the step messageHandler held while paused; only the latest held step is kept.
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            messageHandler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every queued step, including the 200 ms delayed downloads, so no step runs once
        // the activity is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        if (ymodemClient != null) {
            // Only a transfer still in progress is cancelled.
            if (ymodemClient.isDownloading()) {
                ymodemClient.cancel();
            }
        }
    }
}
