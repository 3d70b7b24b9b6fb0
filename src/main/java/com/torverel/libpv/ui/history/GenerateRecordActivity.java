/*
 * Reads generation records from a device over Bluetooth and shows them on two pages: one page for
 * the day curve and one for bar charts of a chosen period. A pull to refresh, a period change or a
 * data request from the day page posts step 0 to the handler. The handler then walks a fixed
 * chain: a rated-power read for the day record only, a write and then a read of the data format
 * flag, a write of the selected record's address, and a Ymodem file download. Each step starts the
 * next one from its own callback. The shared logUpload and dataFormatEnabled fields decide what is
 * requested and how the downloaded file is parsed.
 */
package com.torverel.libpv.ui.history;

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
import com.torverel.libpv.R;
import com.torverel.libpv.pager.FragmentTabAdapter;
import com.torverel.libpv.ui.history.generatebar.GenerateBarFragment;
import com.torverel.libpv.ui.history.generatebar.PowerCurveFragment;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：通用读取记录页面
 */


public class GenerateRecordActivity extends BaseActivity {

    private NavigationBar navigationBar;                    //标题栏
    private VerticalSwipeRefreshLayout swipeRefreshLayout;  //下拉刷新
    private CircleIndicator circleIndicator;                //指示器
    private ViewPager viewPager;                            //页面切换
    private List<Fragment> fragments;                       //Fragment列表
    private FragmentTabAdapter pagerAdapter;                //ViewPager映射适配器
    private String[] pageTitles;                            //标题栏名称

    /**
     * Replaced with a new client at the format and function steps; the rated-power read uses its
     * own client that is not stored.
     */
    private AES128ModbusClient modbusClient;                //Modbus通讯
    private YmodemClient ymodemClient;                      //Ymodem通讯
    /**
     * Currently selected record. Its address decides whether rated power is read first, what is
     * written at the function step, what Ymodem is asked to download and which page shows the
     * result.
     */
    private LogUpload logUpload;                            //读取记录参数
    private PowerCurveFragment dayFragment;          //日发电量Fragment
    private GenerateBarFragment periodFragment;//时段发电量Fragment

    /**
     * Set only by readDataFormat; when true, showRecordList parses the file as hex records,
     * otherwise as CSV.
     */
    private boolean dataFormatEnabled = false;              //是否已经开启数据格式
    /**
     * Reset to 0 at step 0 before each rated-power read, so each new chain gets its own three
     * retries.
     */
    private int retryCount = 0;                             //重试次数记录
    /**
     * Blocks overlapping pulls to refresh. It is cleared when a read ends in the download's
     * onFinish, in the failure branches or on Bluetooth loss.
     */
    private boolean refreshing = false;                     //是否正在读取记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_generate_record);

        // Views must be found before initData uses them, and the pager adapter must be set before
        // the listeners attach to the pager.
        initViews();
        initData();
        initListeners();
    }

    // ---------------------------------- 控件 -----------------------------------

    private void initViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
        swipeRefreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        viewPager = (ViewPager) findViewById(R.id.vp_pages);
        circleIndicator = (CircleIndicator) findViewById(R.id.ci_indicator);
    }


    private void initData() {
        // 设置进度样式
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color);
        // Title
        pageTitles = getResources().getStringArray(R.array.libpv_generate_record_name_list);
        // Page 0 is shown first, so the title and the starting logUpload both match the day page.
        navigationBar.setText(NavigationBar.Position.CENTER, pageTitles[0]);
        // 日发电量参数操作项
        logUpload = ModbusUtils.findLogUpload(0x0060);
        // Fragments
        fragments = new ArrayList<>();

        // 加载日期选择条形发电图
        {
            periodFragment = new GenerateBarFragment();
            // Changing the period swaps logUpload to that period's record and restarts the chain
            // at step 0, without the refreshing check that pull to refresh uses.
            periodFragment.setListener(new GenerateBarFragment.OnPeriodChangeListener() {
                @Override
                public void onPeriodChanged(int type) {
                    selectRecordType(type);
                    handler.sendEmptyMessage(0);
                }
            });
        }


        // 加载日发电量
        {
            dayFragment = new PowerCurveFragment();
            dayFragment.setListener(new PowerCurveFragment.DataRequestListener() {
                @Override
                public void requestData() {
                    // The day page asks for data by restarting the chain with whatever logUpload
                    // currently holds.
                    handler.sendEmptyMessage(0);
                }
            });
        }


        // Order matters: index 0 is the day page and index 1 the period page, matching the
        // pageTitles indices and the position checks in the listeners.
        fragments.add(dayFragment);
        fragments.add(periodFragment);
        // View Pager
        pagerAdapter = new FragmentTabAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Indicator
        circleIndicator.setViewPager(viewPager);
    }

    private void initListeners() {

        // Page改变
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                navigationBar.setText(NavigationBar.Position.CENTER, "" + pageTitles[position]);
                // Switching pages resets logUpload so the next read fetches the record for the
                // visible page; page 0 always goes back to address 0x0060.
                if (position == 0) {
                    logUpload = ModbusUtils.findLogUpload(0x0060);
                } else {
                    selectRecordType(periodFragment.getType());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On the period page the selection is taken again from the fragment's current type
                // before reading.
                if (viewPager.getCurrentItem() == 1) {
                    selectRecordType(periodFragment.getType());
                }

                // The swipe spinner is hidden at once; progress is shown by the dialog that step 0
                // opens instead.
                swipeRefreshLayout.setRefreshing(false);
                // A pull during a running read is dropped, so refresh starts only one chain at a
                // time.
                if (refreshing) {
                    return;
                }
                refreshing = true;
                handler.sendEmptyMessage(0);

            }
        });
    }

    /**
     * 选择类型
     *
     * @param type
     */
    private void selectRecordType(int type) {
        // Types 0, 1 and 2 map to addresses 0x0070, 0x0080 and 0x0090; any other value leaves
        // logUpload unchanged.
        if (type == 0) {
            logUpload = ModbusUtils.findLogUpload(0x0070);  // 选择月
        } else if (type == 1) {
            logUpload = ModbusUtils.findLogUpload(0x0080);  // 选择年
        } else if (type == 2) {
            logUpload = ModbusUtils.findLogUpload(0x0090);

        }

    }


    /**
     * 实际处理逻辑
     * <p>
     * 读取记录时各个操作点的执行顺序
     * <p>
     * 1、 操作项读取额定功率 -> 2、开启并读取数据格式
     * <p>
     * -> 3、选择功能 -> 4、下载记录文件 -> 5、通知展示记录数据
     */


    /** Step held while the activity is not resumed, -1 when none. */
    private int pendingStep = -1;

    /**
     * Runs every step on the main thread. Each message's what value is the step number (0, 1, 2,
     * 10 or 20), and each step posts the next one from its callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 如果切换到其他页面，不执行UI更新
            if (!isResumed) {
                // A message arriving while not resumed is held and posted again on resume.
                pendingStep = msg.what;
                // Only the latest held step is kept, since a later message overwrites pendingStep.
                return;
            }

            // 若蓝牙断开，则不执行回调
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                // Clearing the flag and the dialog here lets a later refresh start a new chain
                // once Bluetooth is back.
                refreshing = false;
                dismissProgressDialog();
                return;
            }


            switch (msg.what) {
                case 0: // 更新界面 + 读取额定功率
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    // The user cannot dismiss the dialog while steps run; it is closed by the end
                    // or failure paths.
                    setProgressDialogCancelable(false);
                    // Only the day record at address 0x0060 reads rated power first; a month
                    // selection at 0x0070, for example, jumps straight to step 1.
                    if (logUpload != null && 0x0060 == logUpload.getAddress()) {
                        retryCount = 0;
                        readRatedPower();
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 1: // 开启数据格式
                    enableDataFormat();
                    break;
                case 2: // 读取数据格式
                    readDataFormat();
                    break;
                case 10: // 选择功能
                    selectFunction();
                    break;
                case 20: // 下载文件
                    downloadRecordFile();
                    break;
            }
        }
    };

    /**
     * 读取额定功率
     */
    private void readRatedPower() {
        // The frame is built from the operation named by the escaped string; the same name is
        // looked up again below to get the scaling base.
        byte[] data = ModbusUtils.buildOperationReadFrame(this, "\u989d\u5b9a\u8f93\u51fa\u529f\u7387");
        new AES128ModbusClient(context).sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                BuglyLog.e(tag, "readPowerRating=" + ByteUtils.bytesToInt(bytes));
                if (bytes != null) {
                    int ratedPower = ByteUtils.bytesToInt(bytes);
                    // A reply of 0xffff is ignored and the stored rated power is left as it was;
                    // the chain still goes on to step 1.
                    if (ratedPower != 0xffff) {
                        Operation ratedPowerItem = ModbusUtils.findOperation(context, "\u989d\u5b9a\u8f93\u51fa\u529f\u7387");
                        if (ratedPowerItem != null) {
                            // Stores the raw value scaled by the operation's base value in the
                            // app-wide instance.
                            BaseApp.getInstance().setRatedPower(NumberConverter.scale(ratedPowerItem.getBaseValue(), ratedPower));
                        }
                    }
                }
                // Sent on every success, even when bytes is null, so the chain does not depend on
                // a usable reply.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code) {
                // With retryCount starting at 0 this allows three retries, so four attempts in
                // total before giving up.
                if (retryCount < 3) { // 失败重试3次
                    retryCount++;
                    readRatedPower();
                } else {
                    // After the last failure the chain stops here, because no step 1 is posted.
                    refreshing = false;
                    dismissProgressDialog();
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 开启数据格式
     */
    private void enableDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        // The value 1 is written as two bytes to the format operation.
        byte[] bytes = ByteUtils.longToBytes(1L, 2);
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, "\u6570\u636e\u683c\u5f0f", bytes, 1);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onFinish() {
                // The next step is posted only from onFinish, because onSuccess and onFailure do
                // nothing; the read in step 2 finds out whether the write took effect.
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 读取数据格式
     */
    private void readDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        byte[] data = ModbusUtils.buildOperationReadFrame(context, "\u6570\u636e\u683c\u5f0f");
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Only a reply that converts to exactly 1 enables hex parsing; a null reply or any
                // other value, such as 0, selects CSV.
                if (bytes != null && ByteUtils.bytesToInt(bytes) == 1) {
                    dataFormatEnabled = true;
                } else {
                    dataFormatEnabled = false;
                }
            }

            @Override
            public void onFailure(int code) {
                dataFormatEnabled = false;
            }

            @Override
            public void onFinish() {
                // Step 10 is posted from onFinish whatever the reply was, so the format flag never
                // blocks the download.
                handler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * 选择功能
     */
    private void selectFunction() {
        modbusClient = new AES128ModbusClient(context);
        // Writes the logUpload address as two bytes to the function operation. logUpload must not
        // be null here, since getAddress is called on it directly.
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, "\u529f\u80fd\u9009\u62e9", ByteUtils.longToBytes(logUpload.getAddress(), 2), 1);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The download starts 200 ms after the write succeeds, as step 20.
                handler.sendEmptyMessageDelayed(20, 200L);
            }

            @Override
            public void onFailure(int code) {
                // A failed selection ends the chain and clears the dialog and the refresh guard.
                refreshing = false;
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Ymodem下载记录文件
     */
    private void downloadRecordFile() {
        ymodemClient = new YmodemClient(this);
        // ymodemClient is kept in a field so that onDestroy can cancel a running download.
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // A missing or empty file clears the current page's records and shows a no-data
                // toast.
                if (file == null || !file.exists() || file.length() <= 0) {
                    showRecordList(null);
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                } else {
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                    showRecordList(file.getName());
                }
            }

            @Override
            public void onFailure() {
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                // Final cleanup for the chain: the guard and the dialog are reset here rather than
                // in onSuccess or onFailure.
                refreshing = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                java.text.NumberFormat percentInstance = java.text.NumberFormat.getPercentInstance();
                percentInstance.setMinimumFractionDigits(0);

                // Fraction of bytes received: 512 of 2048, for example, gives 0.25, which the
                // percent format shows as 25%.
                double percent = (double) progress / total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                // The progress dialog is shown again with updated text on each progress callback.
                showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + percentInstance.format(percent) + "...");
            }
        });
    }

    /**
     * 读取记录后，刷新显示
     */
    private void showRecordList(String fileName) {
        // The page to fill is chosen by logUpload's address, not by the visible page, so it
        // follows the selection that started the read.
        if (0x0060 == logUpload.getAddress()) {// 日发电量
            if (TextUtils.isEmpty(fileName)) {
                dayFragment.showRecords(null, 0);
            } else {
                List<RecordBean> records;
                if (dataFormatEnabled) {
                    // Hex parsing of the day file uses a day date pattern with the arguments 3 and
                    // 1; the period branch passes its own data size and 4.
                    records = FileUtils.readHexRecords(context, fileName, "yyyy-MM-dd", 3, 1);
                } else {
                    records = FileUtils.readCsvRecords(context, fileName, "yyyy-MM-dd");
                }
                dayFragment.showRecords(records, 0);

            }
        } else {
            if (TextUtils.isEmpty(fileName)) {
                periodFragment.setRecords(null, 0);

            } else {
                List<RecordBean> records;
                String pattern;
                int dataSize = 1;
                // Month (type 0) reads yyyy-MM with data size 2. Types 1 and 2 read yyyy with size
                // 1, and any other type falls back to the month settings.
                if (periodFragment.getType() == 0) { // 月
                    pattern = "yyyy-MM";
                    dataSize = 2;
                } else if (periodFragment.getType() == 1) { // 年
                    pattern = "yyyy";
                    dataSize = 1;
                } else if (periodFragment.getType() == 2) {
                    pattern = "yyyy";
                    dataSize = 1;
                } else {
                    pattern = "yyyy-MM";
                    dataSize = 2;
                }
                if (dataFormatEnabled) {
                    records = FileUtils.readHexRecords(context, fileName, pattern, dataSize, 4);
                } else {
                    records = FileUtils.readCsvRecords(context, fileName, pattern);
                }
                periodFragment.setRecords(records, 0);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reposts a step that handleMessage held while the activity was not resumed; -1 means
        // nothing is waiting.
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            handler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all messages stops any queued step from running after destroy; a running
        // download is cancelled as well.
        handler.removeCallbacksAndMessages(null);
        if (ymodemClient != null && ymodemClient.isDownloading()) {
            ymodemClient.cancel();
        }
    }
}
