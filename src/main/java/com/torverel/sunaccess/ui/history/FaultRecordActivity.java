/*
 * Shows the fault records read from a connected device over Bluetooth, and lets the user narrow
 * them to a day range. Loading runs as a chain of handler steps 0 to 3: ask for the data format,
 * read it, request the record upload, then fetch the file over YModem. Each step posts the next
 * one from its callback. The downloaded file is parsed into Fault objects and kept in faultList.
 * The date pickers only refilter that list and never download again. The isLoading flag and
 * pendingStep are shared between the handler, the callbacks and the lifecycle methods.
 */
package com.torverel.sunaccess.ui.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.fault.FaultAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.Fault;
import com.torverel.sunaccess.bean.LogUpload;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.RecordBean;
import com.torverel.sunaccess.bean.YmodemClient;
import com.torverel.sunaccess.ui.home.FaultDetailActivity;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FaultRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key read in initData; a false value turns the screen into a non-history view
     * without date selection.
     */
    private static String historyKey = "isHistory";

    private SwipeRefreshLayout swipeContainer;
    private TextView titleView;
    private View selectDateView;
    private ImageView backView;
    private ImageView optionView;
    private View emptyView;
    private TextView emptyHintView;

    private RecyclerView faultListView;
    private FaultAdapter adapter;

    private YmodemClient ymodemClient;
    private ModbusClient modbusClient;
    private LogUpload logUpload;

    private ViewGroup startDateLayout;
    private ViewGroup endDateLayout;

    private Calendar startCalendar;
    private Calendar endCalendar;
    private TimePickerView startPicker;
    private TimePickerView endPicker;

    private List<Fault> faultList;
    /**
     * Set by parseDataFormat before the download starts and read later by loadRecordsFromFile to
     * choose how the record file is parsed.
     */
    private boolean useNewFormat = false;


    /**
     * Stops a pull-to-refresh from starting a second download chain; every path that ends or
     * breaks the chain sets it back to false.
     */
    private boolean isLoading = false;

    /** Step held while the activity is not resumed, -1 when none. */
    private int pendingStep = -1;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While the screen is not resumed, a message is held and posted again on resume.
            if (!resumed) {
                // Only the latest step is kept; if several messages arrive while paused, earlier
                // steps are overwritten and never run.
                pendingStep = msg.what;
                return;
            }
            // The link is checked before every step, so a disconnect in the middle of the chain
            // stops it at the next step.
            if (MainApplication.getInstance().getBluetoothClient().isConnected()) {
                switch (msg.what) {
                    case 0:
                        showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                        // The dialog cannot be cancelled, so the user cannot leave the chain half
                        // done; it is dismissed on failure, on disconnect, or in the YModem
                        // onFinish.
                        setProgressCancelable(false);
                        requestDataFormat();
                        break;
                    case 1:
                        parseDataFormat();
                        break;
                    case 2:
                        requestRecordDownload();
                        break;
                    case 3:
                        downloadRecordFile();
                        break;
                    default:
                        break;
                }
            } else {
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                isLoading = false;
                dismissProgressDialog();
                // A disconnect keeps a list that was already loaded on screen and shows the
                // failure hint only when there is nothing to show.
                if (faultList == null || faultList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintView.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_record);
        initViews();
        initData();
        initListeners();
        // Starts the download chain as soon as the views and listeners exist; refreshFaultList
        // depends on the adapter and the calendars set up in initData.
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        selectDateView = findViewById(R.id.view_select_date);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (ImageView) findViewById(R.id.iv_back);
        optionView = (ImageView) findViewById(R.id.iv_option);
        emptyView = findViewById(R.id.empty_view);
        emptyHintView = (TextView) findViewById(R.id.tv_empty_hint);
        faultListView = (RecyclerView) findViewById(R.id.rv_fault_list);

        startDateLayout = (ViewGroup) findViewById(R.id.ll_start_date);
        endDateLayout = (ViewGroup) findViewById(R.id.ll_end_date);
    }

    private void initData() {
        // If the extra is missing, the value defaults to true, which means history mode.
        boolean isHistory = getIntent().getBooleanExtra(historyKey, true);
        if (!isHistory) {
            selectDateView.setVisibility(View.GONE);
        }
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The default range is the whole current day of the application's calendar, from 00:00:00
        // to 23:59:59. The fields are copied into new calendars so that moving the range never
        // changes the shared one.
        Calendar nowCalendar = MainApplication.getInstance().getCalendar();
        startCalendar = Calendar.getInstance();
        startCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endCalendar = Calendar.getInstance();
        endCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        if (startCalendar != null) {
            TextView startView = (TextView) startDateLayout.getChildAt(0);
            startView.setText(DateUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
        }

        if (endCalendar != null) {
            TextView endView = (TextView) endDateLayout.getChildAt(0);
            endView.setText(DateUtils.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
        }

        startPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        startPicker.ʻ(false);
        startPicker.ʼ(true);

        endPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        endPicker.ʻ(false);
        endPicker.ʼ(true);

        // Describes the file to be uploaded; its address is used in requestRecordDownload, and it
        // is handed to YmodemClient, which uses it for the file name.
        logUpload = CommandFactory.createLogUpload(16);
        adapter = new FaultAdapter(this, isHistory);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        faultListView.setLayoutManager(llm);
        DividerItemDecoration divider = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line), true, true);
        faultListView.addItemDecoration(divider);
        faultListView.setAdapter(adapter);
        titleView.setText(getString(R.string.I18N_COMMON_FAULT_RECORD) + "(" + adapter.getItemCount() + ")");
    }

    private void initListeners() {
        optionView.setOnClickListener(this);
        backView.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once because progress is shown by the dialog of step 0,
                // not by the swipe indicator.
                swipeContainer.setRefreshing(false);
                if (isLoading) return;
                isLoading = true;
                handler.sendEmptyMessage(0);
            }
        });

        adapter.setOnItemClickListener(new FaultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object data) {
                FaultDetailActivity.start(context, (Fault) data);
            }
        });

        startPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // A start later than the current end is rejected with a toast, so the range stays
                // valid. After a valid choice the time is moved back to 00:00:00, so the whole
                // chosen day is included.
                if (date.after(endCalendar.getTime())) {
                    showToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER);
                } else {
                    startCalendar.setTime(date);
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    startCalendar.set(Calendar.SECOND, 0);
                    // Refilters the list already in memory; no new download is made.
                    refreshFaultList(faultList, startCalendar, endCalendar);
                }
            }
        });

        endPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // This mirrors the start picker: an end before the start is rejected, and a valid
                // end is moved to 23:59:59 so its whole day counts.
                if (date.before(startCalendar.getTime())) {
                    showToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE);
                } else {
                    endCalendar.setTime(date);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);
                    endCalendar.set(Calendar.SECOND, 59);
                    refreshFaultList(faultList, startCalendar, endCalendar);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == backView.getId()) {
            finish();
        } else if (v.getId() == startDateLayout.getId()) {
            // Each picker opens on the date currently chosen, not on today.
            startPicker.setTime(startCalendar.getTime());
            startPicker.ʾ();
        } else if (v.getId() == endDateLayout.getId()) {
            endPicker.setTime(endCalendar.getTime());
            endPicker.ʾ();
        }
    }

    /**
     * Step 0. It sends a Modbus read frame for register 0x0001 with a count of 2. The reply is
     * ignored, because onFinish moves on to step 1 whether the read succeeds or fails.
     */
    private void requestDataFormat() {
        modbusClient = new ModbusClient(context);

        byte[] data = ByteUtils.buildReadFrame(0x0001, 0x0002);
        byte[] buffer = CommandFactory.buildCommand(context, "数据格式", data, 1);

        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
            }

            @Override
            public void onFailure(int status) {
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Step 1. useNewFormat becomes true only when a reply exists and its result code is 1; a
     * failure or any other code keeps the old format. Step 2 follows in every case.
     */
    private void parseDataFormat() {
        modbusClient = new ModbusClient(context);
        byte[] buffer = CommandFactory.buildCommand(context, "数据格式");
        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer != null && ByteUtils.parseResultCode(buffer) == 1) {
                    useNewFormat = true;
                } else {
                    useNewFormat = false;
                }
            }

            @Override
            public void onFailure(int status) {
                useNewFormat = false;
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(2);
            }
        });
    }

    private void requestRecordDownload() {
        modbusClient = new ModbusClient(context);

        // The dialog is shown again because a disconnect between steps may have dismissed it.
        showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
        setProgressCancelable(false);

        // Reads 2 registers at the address given by logUpload.
        byte[] data = ByteUtils.buildReadFrame(logUpload.getAddress(), 2);
        byte[] buffer = CommandFactory.buildCommand(context, "功能选择", data, 1);

        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // Step 3 is posted 200 ms later rather than at once. The delayed message is
                // removed in onDestroy if the screen closes first.
                handler.sendEmptyMessageDelayed(3, 200);
            }

            @Override
            public void onFailure(int status) {
                isLoading = false;
                dismissProgressDialog();
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Step 3. It downloads the record file, parses it, and ends loading in onFinish.
     */
    private void downloadRecordFile() {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // A missing or empty file is treated as "no data", and passing null clears
                // faultList. The "no data" hint is set on emptyHintView; refreshFaultList then
                // shows emptyView because the adapter is empty.
                if (file != null && file.exists() && file.length() > 0) {
                    loadRecordsFromFile(logUpload.getSaveName());
                    showToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                } else {
                    loadRecordsFromFile(null);
                    showToast(R.string.I18N_COMMON_NO_DATA);
                    emptyHintView.setText(R.string.I18N_COMMON_NO_DATA);
                }
            }

            @Override
            public void onFailure() {
                // On failure, faultList and the adapter keep their earlier contents.
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                isLoading = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setMinimumFractionDigits(0);
                // Example: 512 of 2048 bytes gives 0.25, which the percent format shows as "25%".
                // The same dialog is shown again with the new text on every progress report.
                float percent = progress / (float) total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                showProgressDialog(getString(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + numberFormat.format(percent) + "...");
            }
        });
    }


    /**
     * Parses the saved file into Fault objects and replaces faultList with them; an empty name, or
     * a file with no records, sets faultList to null. It finishes by calling refreshFaultList.
     */
    private void loadRecordsFromFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            List<RecordBean> records;
            String datePattern = DateUtils.DATE_PATTERN;

            if (useNewFormat) {
                // The new format passes the extra arguments 6 and 2 to the reader; the old format
                // uses the default overload.
                records = FileUtils.readRecords(context, fileName, datePattern, 6, 2);
            } else {
                records = FileUtils.readRecords(context, fileName, datePattern);
            }

            if (records != null && records.size() > 0) {
                List<Fault> faults = new ArrayList<>();
                for (RecordBean bean : records) {
                    // Records with no data fields are dropped. Only the first field is used, as
                    // the fault code.
                    if (bean.getDatas() != null && bean.getDatas().size() > 0) {
                        int code = -1;
                        try {
                            // A first field that is not a number leaves the code at -1, and the
                            // fault is still created with that code.
                            code = Integer.parseInt((String) bean.getDatas().get(0));
                        } catch (NumberFormatException e) {
                        }

                        Fault fault = CommandFactory.createFault(code);
                        fault.setTime(bean.getTime());

                        faults.add(fault);
                    }
                }
                // The whole unfiltered list is kept, so later date changes can refilter it without
                // downloading again.
                faultList = faults;
            } else {
                faultList = null;
            }
        } else {
            faultList = null;
        }
        refreshFaultList(faultList, startCalendar, endCalendar);
    }

    /**
     * Rebuilds the adapter contents from faults, keeping only entries between the two calendars,
     * bounds included, in Fault's natural sort order. It also updates the date labels, the count in
     * the title and the empty view.
     */
    private void refreshFaultList(List<Fault> faults, Calendar startCalendar, Calendar endCalendar) {
        // The labels are rewritten here because the pickers change the calendars, and this method
        // is the only place after initData that shows them.
        if (startCalendar != null) {
            TextView startView = (TextView) startDateLayout.getChildAt(0);
            startView.setText(DateUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
        }

        if (endCalendar != null) {
            TextView endView = (TextView) endDateLayout.getChildAt(0);
            endView.setText(DateUtils.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
        }

        if (faults != null && faults.size() > 0) {
            List newFaults = new ArrayList<>();
            for (Fault fault : faults) {
                // Both bounds are inclusive. With a range from 00:00:00 on the start day to
                // 23:59:59 on the end day, a fault at exactly 23:59:59 on the end day is kept.
                if (!fault.getTime().after(endCalendar) && !fault.getTime().before(startCalendar)) {
                    newFaults.add(fault);
                }
            }

            Collections.sort(newFaults);
            adapter.setData(newFaults);
        } else {
            // The adapter is given null instead of an empty list when there are no faults; the
            // title and empty view then follow its item count.
            adapter.setData((List) null);
        }
        adapter.notifyDataSetChanged();

        titleView.setText(getString(R.string.I18N_COMMON_FAULT_RECORD) + "(" + adapter.getItemCount() + ")");
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts the step that arrived while paused, and clears it first, so the step is not
        // repeated on a later resume.
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            handler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued or delayed step, so no step runs its Bluetooth or UI work after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (ymodemClient != null && ymodemClient.isDownloading()) {
            ymodemClient.cancel();
        }
    }
}
