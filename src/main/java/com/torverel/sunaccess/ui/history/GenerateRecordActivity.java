/*
 * Downloads a record log from the connected device and shows it on one of two pager pages: a
 * parameter page and a typed page with a type selector. Page changes, the type selector and
 * pull-to-refresh set the log address in logUpload and post step 0 to the handler. From there each
 * Modbus or Ymodem callback posts the next step: an optional rated-power read, a data-format write
 * and read, a write that selects the address, then the file download. The data-format result
 * decides how the downloaded file is parsed and which page receives the records.
 */
package com.torverel.sunaccess.ui.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.widget.tab.CircleIndicator;
import com.torverel.common.util.NumberFormatter;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.pager.MainPagerAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.LogUpload;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.Operation;
import com.torverel.sunaccess.bean.RecordBean;
import com.torverel.sunaccess.bean.YmodemClient;
import com.torverel.sunaccess.ui.history.fragment.ParamRecordFragment;
import com.torverel.sunaccess.ui.history.fragment.TypedRecordFragment;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class GenerateRecordActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backView, optionView;
    private VerticalSwipeRefreshLayout swipeContainer;
    private ViewPager viewPager;
    private CircleIndicator indicator;

    private MainPagerAdapter pagerAdapter;
    private List<Fragment> fragments;

    private String[] tabTitles;

    private YmodemClient ymodemClient;
    private ModbusClient modbusClient;
    private LogUpload logUpload;

    private TypedRecordFragment typedFragment;
    private ParamRecordFragment paramFragment;

    /**
     * Set only by readDataFormat: true when the device answers 1, false on any other value, a null
     * buffer or a failure. loadRecords reads it to choose the parsing overload.
     */
    private boolean dataFormatEnabled = false;
    /**
     * Counts retries of the rated-power read. Step 0 resets it, so each run allows three retries,
     * four attempts in all.
     */
    private int retryCount = 0;
    /**
     * True while a download run is in progress, so pull-to-refresh does not start a second run.
     * Every path that ends a run sets it back to false.
     */
    private boolean loading = false;
    /**
     * Step held while the activity is not resumed, or -1 when nothing is held. Only the latest
     * held step is kept; an earlier one is overwritten.
     */
    private int pendingStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_record);
        findViews();
        initData();
        setListeners();
    }

    private void findViews() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.iv_back);
        optionView = findViewById(R.id.iv_option);
        swipeContainer = findViewById(R.id.swipe_container);
        viewPager = findViewById(R.id.vp_pages);
        indicator = findViewById(R.id.ci_indicator);
    }

    private void initData() {
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        tabTitles = getResources().getStringArray(R.array.generate_record_name_list);
        titleView.setText(tabTitles[0]);

        // The parameter page is at position 0 and is shown first, so the address starts at 96, the
        // same value onPageSelected sets for position 0.
        logUpload = CommandFactory.createLogUpload(96);

        fragments = new ArrayList<>();
        typedFragment = new TypedRecordFragment();
        typedFragment.setOnAddressSelectListener(new TypedRecordFragment.OnAddressSelectListener() {
            @Override
            public void onAddressSelected(int type) {
                selectAddress(type);
                // The new address is set before step 0 is posted, so the run uses it. This path
                // posts step 0 without checking or setting loading.
                handler.sendEmptyMessage(0);
            }
        });
        paramFragment = new ParamRecordFragment();
        paramFragment.setOnChangeListener(new ParamRecordFragment.OnChangeListener() {
            @Override
            public void onChanged() {
                handler.sendEmptyMessage(0);
            }
        });

        // The order matters: position 0 must be the parameter page and position 1 the typed page,
        // because onPageSelected and onRefresh test those positions.
        fragments.add(paramFragment);
        fragments.add(typedFragment);

        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        indicator.ʻ(viewPager);
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        optionView.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // tabTitles needs at least one entry per page, here two, or this index throws.
                titleView.setText("" + tabTitles[position]);

                if (position == 0) {
                    logUpload = CommandFactory.createLogUpload(96);
                } else {
                    // Returning to the typed page restores the address for its current type,
                    // replacing the 96 set while on the parameter page.
                    selectAddress(typedFragment.getSelectedType());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On the typed page the address is rebuilt from the selected type before the run
                // starts; on the parameter page the current address is kept.
                if (viewPager.getCurrentItem() == 1) {
                    selectAddress(typedFragment.getSelectedType());
                }
                // The swipe spinner is hidden at once because the progress dialog shown by step 0
                // reports progress instead.
                swipeContainer.setRefreshing(false);

                if (!loading) {
                    loading = true;
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Maps types 0, 1 and 2 to addresses 112, 128 and 144. Any other type leaves logUpload
     * unchanged, so the previous address is reused.
     */
    private void selectAddress(int type) {
        if (type == 0) {
            logUpload = CommandFactory.createLogUpload(112);
        } else if (type == 1) {
            logUpload = CommandFactory.createLogUpload(128);
        } else if (type == 2) {
            logUpload = CommandFactory.createLogUpload(144);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backView.getId()) {
            finish();
        }
    }

    private void readPowerRating() {
        byte[] cmd = CommandFactory.buildReadCommand(this, "额定输出功率");
        ModbusClient modbusClient = new ModbusClient(context);
        modbusClient.send(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                BuglyLog.e(tag, "readPowerRating=" + ByteUtils.decodeInt(buffer));
                if (buffer != null) {
                    int ratedPower = ByteUtils.decodeInt(buffer);
                    // A decoded value of 0xFFFF is not stored, and neither is a value whose
                    // operation lookup returns null. The run still goes on to step 1 below, even
                    // when the buffer was null.
                    if (ratedPower != 0xFFFF) {
                        Operation ratedPowerOp = CommandFactory.findOperation(context, "额定输出功率");
                        if (ratedPowerOp != null) {
                            MainApplication.getInstance().setRatedPower(
                                    NumberFormatter.format(ratedPowerOp.getBaseValue(), ratedPower)
                            );
                        }
                    }
                }
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code) {
                // Each failure calls this method again with a new client until retryCount reaches
                // 3. The next failure then ends the run and shows the read-failure toast.
                if (retryCount < 3) {
                    retryCount++;
                    readPowerRating();
                } else {
                    loading = false;
                    dismissProgressDialog();
                    showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void writeDataFormat() {
        modbusClient = new ModbusClient(context);
        // The value written here, 1, is the same value readDataFormat treats as enabled.
        byte[] value = ByteUtils.encodeRegister(1, 2);
        byte[] cmd = CommandFactory.buildWriteCommand(context, "数据格式", value, 1);
        modbusClient.send(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onFinish() {
                // Step 2 is posted from onFinish, so the run goes on to read the format back
                // whether or not this write succeeded.
                handler.sendEmptyMessage(2);
            }
        });
    }

    private void readDataFormat() {
        modbusClient = new ModbusClient(context);
        byte[] cmd = CommandFactory.buildReadCommand(context, "数据格式");
        modbusClient.send(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null && ByteUtils.decodeInt(buffer) == 1) {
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
                // The run always goes on to step 10; a failed read only leaves dataFormatEnabled
                // false.
                handler.sendEmptyMessage(10);
            }
        });
    }

    private void selectFunction() {
        modbusClient = new ModbusClient(context);
        // The current logUpload address (96, 112, 128 or 144) is written so the device knows which
        // log the next download should send.
        byte[] value = ByteUtils.encodeRegister(logUpload.getAddress(), 2);
        byte[] cmd = CommandFactory.buildWriteCommand(context, "功能选择", value, 1);
        modbusClient.send(cmd, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The download starts 200 ms after the write succeeds. onDestroy removes this
                // delayed message if the activity closes first.
                handler.sendEmptyMessageDelayed(20, 200);
            }

            @Override
            public void onFailure(int code) {
                loading = false;
                dismissProgressDialog();
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void downloadRecord() {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // A null, missing or zero-length file counts as no data: loadRecords(null) clears
                // the target page's records and a no-data toast is shown.
                if (file == null || !file.exists() || file.length() <= 0) {
                    loadRecords(null);
                    showToast(R.string.I18N_COMMON_NO_DATA);
                } else {
                    showToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                    loadRecords(file.getName());
                }
            }

            @Override
            public void onFailure() {
                // Unlike a missing file, a failure leaves the page's current records unchanged.
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                loading = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMinimumFractionDigits(0);
                // Example: 512 of 2048 bytes gives 0.25, which the percent formatter shows as 25%.
                // The same dialog is shown again on each update with the new text.
                float percent = ((float) progress / (float) total);
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                showProgressDialog(getString(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + nf.format(percent) + "...");
            }
        });
    }

    private void loadRecords(String fileName) {
        // The page is chosen by the current address, not by the visible page: 96 goes to the
        // parameter page, and any other address goes to the typed page.
        if (96 == logUpload.getAddress()) {
            if (TextUtils.isEmpty(fileName)) {
                paramFragment.setRecords(null, 0);
            } else {
                List<RecordBean> records = null;
                if (dataFormatEnabled) {
                    // With the data format enabled, the longer overload gets fixed extra
                    // arguments: 3 and 1 here, and nextCount and 4 for the typed page.
                    records = FileUtils.readRecords(context, fileName, DateUtils.TYPE_DEFAULT, 3, 1);
                } else {
                    records = FileUtils.readRecords(context, fileName, DateUtils.TYPE_DEFAULT);
                }
                paramFragment.setRecords(records, 0);
            }
        } else {
            if (TextUtils.isEmpty(fileName)) {
                typedFragment.setRecords(null, 0);
            } else {
                String type = DateUtils.TYPE_FIRST;
                // The defaults TYPE_FIRST and 2 also apply to types outside 0 to 2. Types 1 and 2
                // use a nextCount of 1.
                int nextCount = 2;
                if (typedFragment.getSelectedType() == 0) {
                    type = DateUtils.TYPE_FIRST;
                } else if (typedFragment.getSelectedType() == 1) {
                    type = DateUtils.TYPE_SECOND;
                    nextCount = 1;
                } else if (typedFragment.getSelectedType() == 2) {
                    type = DateUtils.TYPE_THIRD;
                    nextCount = 1;
                }
                List<RecordBean> records = null;
                if (dataFormatEnabled) {
                    records = FileUtils.readRecords(context, fileName, type, nextCount, 4);
                } else {
                    records = FileUtils.readRecords(context, fileName, type);
                }
                typedFragment.setRecords(records, 0);
            }
        }
    }

    // Download steps: 0 start, 1 write data format, 2 read data format, 10 select function, 20 download file
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Steps that arrive while the activity is not resumed are held and sent again when
            // the activity resumes.
            if (!resumed) {
                // The step is dropped from this dispatch and posted again by onResume.
                pendingStep = msg.what;
                return;
            }

            // Checked before every step, so a lost connection ends the run wherever it is.
            if (!MainApplication.getInstance().getBluetooth().isConnected()) {
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                loading = false;
                dismissProgressDialog();
                return;
            }

            switch (msg.what) {
                case 0:
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    // The dialog cannot be cancelled, so it stays up until a failure path or the
                    // download's onFinish dismisses it.
                    setProgressCancelable(false);
                    // Only the parameter page (address 96) reads the rated power first. That
                    // step's successful read then moves to step 1, which every other address
                    // starts at directly.
                    if (null != logUpload && 96 == logUpload.getAddress()) {
                        retryCount = 0;
                        readPowerRating();
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                    break;

                case 1:
                    writeDataFormat();
                    break;

                case 2:
                    readDataFormat();
                    break;

                case 10:
                    selectFunction();
                    break;

                case 20:
                    downloadRecord();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reposts the held step and clears it. If the handler finds the activity not resumed
        // again, it holds the step again.
        if (pendingStep >= 0) {
            handler.sendEmptyMessage(pendingStep);
            pendingStep = -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every queued step, including the delayed step 20, so no Modbus or Ymodem call
        // starts after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // A download already running is cancelled here.
        if (ymodemClient != null && ymodemClient.isDownloading()) {
            ymodemClient.cancel();
        }
    }
}
