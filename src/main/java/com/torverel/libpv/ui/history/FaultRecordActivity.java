/*
 * Downloads fault records from the connected Bluetooth device and lists those that fall within a
 * chosen day range. onCreate starts a Handler-driven chain of steps, and each device callback
 * posts the next step: write a value to the data-format register, read it back to choose the file
 * format, write the log upload's address, then fetch the file over Ymodem. The downloaded file is
 * parsed into the faults field, and filterFaults narrows that list to startDate..endDate and
 * updates the adapter, the title count and the empty view. The loading flag keeps a refresh from
 * starting a second chain while one runs, and pendingStep holds a step that arrived while the
 * activity was not resumed.
 */
package com.torverel.libpv.ui.history;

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
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.fault.FaultListAdapter;
import com.torverel.libpv.ui.home.FaultDetailActivity;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FaultRecordActivity extends BaseActivity implements View.OnClickListener {

    private NavigationBar navigationBar;
    private SwipeRefreshLayout refreshLayout;
    private View selectDateView;
    private View emptyView;
    private TextView emptyHintText;
    private RecyclerView faultList;

    private ViewGroup startDateLayout;
    private ViewGroup endDateLayout;

    /**
     * A new client is created at the start of each device step, so this field only refers to the
     * most recent request.
     */
    private AES128ModbusClient modbusClient;
    private YmodemClient ymodemClient;

    private LogUpload logUpload;
    private FaultListAdapter adapter;
    /**
     * Holds the full parsed list from the last download, before any date filtering, or null when
     * nothing was parsed. The date pickers filter this list again without a new download.
     */
    private List<Fault> faults;

    private TimePickerView startPicker;
    private TimePickerView endPicker;

    /**
     * These are inclusive bounds. Start is kept at 00:00:00.000 of its day and end at 23:59:59.000
     * of its day.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Set by queryNewFormat and read by parseRecordFile to choose hex or CSV parsing.
     */
    private boolean useNewFormat = false;
    /**
     * Becomes true when a chain starts and false when it ends, fails or finds the link down.
     * Refresh requests are ignored while it is true.
     */
    private boolean loading = false;
    /**
     * -1 means no step is waiting. Any other value is the message code of a step that arrived
     * while the activity was not resumed.
     */
    private int pendingStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_fault_record);

        bindViews();
        initViews();
        bindListeners();

        // Set before the first message so that a pull-to-refresh made before the chain ends is
        // ignored.
        loading = true;
        handler.sendEmptyMessage(MSG_START_QUERY_FAULT);
    }

    private void bindViews() {
        refreshLayout = findViewById(R.id.swipe_container);
        selectDateView = findViewById(R.id.view_select_date);
        navigationBar = findViewById(R.id.navigation_title);
        emptyView = findViewById(R.id.empty_view);
        emptyHintText = findViewById(R.id.tv_empty_hint);
        faultList = findViewById(R.id.rv_fault_list);

        startDateLayout = findViewById(R.id.ll_start_date);
        endDateLayout = findViewById(R.id.ll_end_date);
    }

    private void initViews() {
        // Defaults to true. When it is false the date selector is hidden, but filterFaults still
        // limits the list to today's range, and the flag is also passed to the adapter.
        boolean isHistory = getIntent().getBooleanExtra("isHistory", true);
        if (!isHistory) selectDateView.setVisibility(View.GONE);

        refreshLayout.setColorSchemeResources(R.color.swipe_color);

        // The day is taken from the app's adjusted calendar, but the fields are copied into a
        // default-zone Calendar. The initial range is therefore that whole day from midnight to
        // 23:59:59.
        Calendar serverTime = BaseApp.getInstance().getAdjustedCalendar();
        startDate = Calendar.getInstance();
        startDate.set(serverTime.get(Calendar.YEAR), serverTime.get(Calendar.MONTH), serverTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        endDate = Calendar.getInstance();
        endDate.set(serverTime.get(Calendar.YEAR), serverTime.get(Calendar.MONTH), serverTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        endDate.set(Calendar.MILLISECOND, 0);

        if (startDate != null) {
            ((TextView) startDateLayout.getChildAt(0)).setText(DateUtil.formatDate(startDate.getTime(), "yyyy-MM-dd"));
        }
        if (endDate != null) {
            ((TextView) endDateLayout.getChildAt(0)).setText(DateUtil.formatDate(endDate.getTime(), "yyyy-MM-dd"));
        }

        // Only the first three of the six display flags are on. Both pickers allow years 2000 to
        // 2099 and report their choice through the listeners below.
        boolean[] type = {true, true, true, false, false, false};
        startPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, type, startDateListener);
        endPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, type, endDateListener);

        // This entry supplies both the address written in requestRecordFile and the file that
        // downloadRecordFile fetches, whose save name is later parsed.
        logUpload = ModbusUtils.findLogUpload(16);

        adapter = new FaultListAdapter(this, isHistory);
        LinearLayoutManager faultListLayoutManager = new LinearLayoutManager(this);
        faultList.setLayoutManager(faultListLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getResources().getDrawable(R.drawable.libpv_shape_divider_line), true, true);
        faultList.addItemDecoration(divider);
        faultList.setAdapter(adapter);
        // The title is the record label followed by the item count in parentheses, and
        // filterFaults rewrites it after every filter.
        navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_FAULT_RECORD) + "(" + adapter.getItemCount() + ")");
    }

    private void bindListeners() {
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because progress is shown in the dialog
                // instead.
                refreshLayout.setRefreshing(false);
                if (loading) return;
                loading = true;
                handler.sendEmptyMessage(MSG_START_QUERY_FAULT);
            }
        });

        adapter.setOnFaultClickListener(new FaultListAdapter.OnFaultClickListener() {
            @Override
            public void onFaultClick(View view, Object object) {
                // The adapter hands back the row's object, which is cast to Fault for the detail
                // screen.
                FaultDetailActivity.start(context, (Fault) object);
            }
        });
    }

    private TimePickerView.OnTimeSelectListener startDateListener = new TimePickerView.OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            // The picked date is compared with the current end bound. If it is accepted, the start
            // is moved to midnight of that day and the loaded faults are filtered again.
            if (date.after(endDate.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER);
            } else {
                startDate = Calendar.getInstance();
                startDate.setTime(date);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                filterFaults(faults, startDate, endDate);
            }
        }
    };

    private TimePickerView.OnTimeSelectListener endDateListener = new TimePickerView.OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            // Because startDate is at midnight, picking the same day as the start passes this
            // check. The end is then moved to 23:59:59 of that day.
            if (date.before(startDate.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE);
            } else {
                endDate = Calendar.getInstance();
                endDate.setTime(date);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 59);
                endDate.set(Calendar.MILLISECOND, 0);
                filterFaults(faults, startDate, endDate);
            }
        }
    };

    /**
     * These message codes name the chain's steps in the order they run. Each step posts the code
     * of the next one.
     */
    private static final int MSG_START_QUERY_FAULT = 0;
    private static final int MSG_QUERY_NEW_FORMAT = 1;
    private static final int MSG_REQUEST_FAULT = 2;
    private static final int MSG_READ_FAULT = 3;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is not resumed are held and posted again
            // when the activity resumes, so the chain continues from that step.
            if (!isResumed) {
                pendingStep = msg.what;
                return;
            }

            // The link is checked before every step. If it is down, the chain stops and loading is
            // cleared. The failure hint appears only when no faults are loaded, so a list from an
            // earlier download stays visible.
            boolean hasConnected = BaseApp.getInstance().getBluetooth().isConnected();
            if (!hasConnected) {
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                loading = false;
                dismissProgressDialog();
                if (faults == null || faults.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintText.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
                return;
            }

            switch (msg.what) {
                case MSG_START_QUERY_FAULT:
                    // The dialog is made non-cancelable for the whole chain, and the download
                    // callbacks reset it when they finish.
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    setProgressDialogCancelable(false);
                    requestFaultCount();
                    break;
                case MSG_QUERY_NEW_FORMAT:
                    queryNewFormat();
                    break;
                case MSG_REQUEST_FAULT:
                    requestRecordFile();
                    break;
                case MSG_READ_FAULT:
                    downloadRecordFile();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The click is wrapped in a join point and a closure and handed to FastClickFilterAspect,
        // which decides whether onClickAroundBody runs.
        JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, view);
        FastClickFilterAspect.getInstance().filterFastClick(new HandleDateLayoutClickClosure(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Opens the picker that matches the tapped layout, preset to the current bound. The picker's
     * static WheelTime.dateFormat is set before it is shown.
     */
    static final void onClickAroundBody(FaultRecordActivity activity, View view, JoinPoint joinPoint) {
        if (view.getId() == activity.startDateLayout.getId()) {
            com.bigkoo.pickerview.view.WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            activity.startPicker.setDate(activity.startDate);
            activity.startPicker.show();
        } else if (view.getId() == activity.endDateLayout.getId()) {
            com.bigkoo.pickerview.view.WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            activity.endPicker.setDate(activity.endDate);
            activity.endPicker.show();
        }
    }

    /**
     * Built once in the static block below and used by onClick for every join point it creates.
     */
    private static JoinPoint.StaticPart ON_CLICK_STATIC_PART = null;

    static {
        Factory factory = new Factory("FaultRecordActivity.java", FaultRecordActivity.class);
        ON_CLICK_STATIC_PART = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.history.FaultRecordActivity", "android.view.View", "view", "", "void"), 256);
    }

    private void requestFaultCount() {
        // Writes the value 1 as two bytes to the register named by the string constant. The reply
        // is ignored, and the chain moves on from onFinish.
        modbusClient = new AES128ModbusClient(context);
        byte[] values = ByteUtils.longToBytes(1l, 2);
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, "\u6570\u636e\u683c\u5f0f", values, 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] in) {
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(MSG_QUERY_NEW_FORMAT);
            }
        });
    }

    private void queryNewFormat() {
        modbusClient = new AES128ModbusClient(context);
        // Reads back the same register. A reply of 1 selects the hex format, while any other
        // value, a null reply or a failure selects CSV. onFinish then moves on to
        // MSG_REQUEST_FAULT.
        byte[] command = ModbusUtils.buildOperationReadFrame(context, "\u6570\u636e\u683c\u5f0f");
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] in) {
                if (in != null && ByteUtils.bytesToInt(in) == 1) {
                    useNewFormat = true;
                } else {
                    useNewFormat = false;
                }
            }

            @Override
            public void onFailure(int code) {
                useNewFormat = false;
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(MSG_REQUEST_FAULT);
            }
        });
    }

    private void requestRecordFile() {
        modbusClient = new AES128ModbusClient(context);
        showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
        setProgressDialogCancelable(false);
        // The log upload's address is sent as two bytes. On success the download is posted 200 ms
        // later. On failure the chain ends here, because onFinish posts nothing.
        byte[] buffer = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, "\u529f\u80fd\u9009\u62e9", buffer, 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] in) {
                handler.sendEmptyMessageDelayed(MSG_READ_FAULT, 200);
            }

            @Override
            public void onFailure(int code) {
                loading = false;
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void downloadRecordFile() {
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onLoading(long progress, long total) {
                // The percent formatter shows whole percents, so progress 512 of total 2048 gives
                // 0.25, which shows as "25%".
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setMinimumFractionDigits(0);
                double percent = (progress) / (double) total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + numberFormat.format(percent) + "...");
            }

            @Override
            public void onFailure() {
                // Only a toast is shown here, because clearing loading and dismissing the dialog
                // are done in onFinish.
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onSuccess(File saveFile) {
                // A file counts as downloaded only if it exists and is not empty. It is parsed by
                // the log upload's save name rather than by this File. Otherwise faults are
                // cleared and the empty hint changes to no data.
                if (saveFile != null && saveFile.exists() && saveFile.length() > 0) {
                    parseRecordFile(logUpload.getSaveName());
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                } else {
                    parseRecordFile(null);
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                    emptyHintText.setText(R.string.I18N_COMMON_NO_DATA);
                }
            }

            @Override
            public void onFinish() {
                loading = false;
                dismissProgressDialog();
            }
        });
    }

    private void parseRecordFile(String fileName) {
        // A null or empty name clears faults, which is the no-data path from downloadRecordFile.
        if (!TextUtils.isEmpty(fileName)) {
            List<RecordBean> records;
            if (useNewFormat) {
                records = FileUtils.readHexRecords(context, fileName, "yyyy-MM-dd HH:mm:ss", 6, 2);
            } else {
                records = FileUtils.readCsvRecords(context, fileName, "yyyy-MM-dd HH:mm:ss");
            }
            if (records != null && records.size() > 0) {
                List<Fault> parsedFaults = new ArrayList<>();
                for (RecordBean recordBean : records) {
                    // Records with no data values are skipped and produce no Fault.
                    if (recordBean.getDatas() != null && recordBean.getDatas().size() > 0) {
                        int code = -1;
                        // Only the first data value is used, and it is read as the fault code. If
                        // it is not numeric the code stays -1, which is still looked up.
                        try {
                            code = Integer.parseInt((String) recordBean.getDatas().get(0));
                        } catch (NumberFormatException ignore) {
                        }
                        Fault fault = ModbusUtils.findFault(code);
                        // The fault takes its timestamp from the record, and filterFaults compares
                        // that timestamp with the bounds.
                        fault.setTime(recordBean.getTime());
                        parsedFaults.add(fault);
                    }
                }
                // Replaces any earlier list completely rather than merging with it.
                faults = parsedFaults;
            } else {
                faults = null;
            }
        } else {
            faults = null;
        }
        // Runs on every path so that the labels, title count and empty view reflect the new
        // result, including a cleared one.
        filterFaults(faults, startDate, endDate);
    }

    /**
     * Parameters shadow the fields of the same name. Only faults from startDate to endDate, both
     * inclusive, are kept, then sorted by Fault's natural order. The date labels are
     * refreshed here too, because the pickers route through this method.
     */
    private void filterFaults(List<Fault> faults, Calendar startDate, Calendar endDate) {
        if (startDate != null) {
            ((TextView) startDateLayout.getChildAt(0)).setText(DateUtil.formatDate(startDate.getTime(), "yyyy-MM-dd"));
        }
        if (endDate != null) {
            ((TextView) endDateLayout.getChildAt(0)).setText(DateUtil.formatDate(endDate.getTime(), "yyyy-MM-dd"));
        }
        // A null or empty list sets the adapter's items to null instead of an empty list.
        if (faults != null && faults.size() > 0) {
            List<Fault> filterFaults = new ArrayList<>();
            for (Fault fault : faults) {
                // Both bounds are inclusive. A fault at 23:59:59.500 on the end day is after
                // endDate, whose milliseconds are 0, so it is left out.
                if (!fault.getTime().after(endDate) && !fault.getTime().before(startDate)) {
                    filterFaults.add(fault);
                }
            }
            Collections.sort(filterFaults);
            adapter.setItems(filterFaults);
        } else {
            adapter.setItems((List) null);
        }
        adapter.notifyDataSetChanged();
        navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_FAULT_RECORD) + "(" + adapter.getItemCount() + ")");
        // The empty view follows the adapter's count, so it hides again once any fault passes the
        // filter.
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The deferred step is replayed once. It is cleared before sending, so if the activity
        // pauses again the handler can store a new one.
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            handler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued steps, including a delayed MSG_READ_FAULT, so no step runs after
        // destruction. A download that is still running is cancelled.
        handler.removeCallbacksAndMessages(null);
        if (ymodemClient != null && ymodemClient.isDownloading()) {
            ymodemClient.cancel();
        }
    }
}
