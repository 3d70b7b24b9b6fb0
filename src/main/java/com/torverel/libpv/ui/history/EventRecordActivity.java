/*
 * Shows the event records that a connected device keeps, downloaded over Bluetooth and filtered by
 * a day range the user picks. A Handler runs a four-step chain. Step 0 writes a data-format
 * setting, step 1 reads the format back, step 2 writes a function selection, and step 3 downloads
 * the record file by YMODEM, with each step's callback posting the next message. The downloaded
 * file is parsed into the full eventList, and showEvents filters and sorts it between startDate
 * and endDate for the adapter. The downloading flag stops a swipe from starting a second chain
 * while one runs, and a step that arrives while the activity is paused is held in pendingStep
 * until onResume.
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
import com.torverel.libbase.bean.Event;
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
import com.torverel.libpv.adapter.list.EventListAdapter;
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

/**
 * 事件记录
 */

public class EventRecordActivity extends BaseActivity implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;

    private NavigationBar navigationBar;

    private RecyclerView recyclerView;

    private View emptyView;

    private TextView emptyHintText;

    private ViewGroup startDateLayout;

    private ViewGroup endDateLayout;

    /**
     * Receives only the filtered, sorted subset of events, and its item count drives both the
     * title count and the empty view.
     */
    private EventListAdapter adapter;
    /** 数据格式，true=hex，false=hex asc码 */
    private boolean dataFormatHex = false;
    /** 是否正在下载 */
    private boolean downloading = false;

    /**
     * These are inclusive filter bounds. initData and the two picker listeners always set
     * startDate to 00:00:00.000 and endDate to 23:59:59.000 of their chosen days.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Both pickers show only year, month and day (see the type array), limited to the years 2000
     * to 2099.
     */
    private TimePickerView startPicker;
    private TimePickerView endPicker;

    /**
     * The log descriptor is found once in initData. Step 2 writes its address, and step 3
     * downloads it and reads it back by its save name.
     */
    private LogUpload logUpload;
    private YmodemClient ymodemClient;
    /**
     * A new client is created in steps 0 and 1, and step 2 sends through the instance left by step
     * 1, so step 2 must not run before step 1.
     */
    private AES128ModbusClient modbusClient;

    /**
     * Holds every parsed event of the last download, unfiltered, so a new date range is applied
     * again without another download. It is null when nothing was read.
     */
    private List<Event> eventList;

    /** Step held while the activity is not resumed, -1 when none. */
    private int pendingStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_event_record);
        initViews();
        initData();
        initListeners();
        // Set before the first message so that a swipe during the first download is ignored.
        downloading = true;
        messageHandler.sendEmptyMessage(0);
    }

    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
        recyclerView = (RecyclerView) findViewById(R.id.rv_fault_list);
        emptyView = findViewById(R.id.empty_view);
        emptyHintText = (TextView) findViewById (R.id.tv_empty_hint);
        startDateLayout = (ViewGroup) findViewById(R.id.ll_start_date);
        endDateLayout = (ViewGroup) findViewById(R.id.ll_end_date);
    }

    private void initData() {
        swipeRefresh.setColorSchemeResources(R.color.swipe_color);
        // Both defaults take the year, month and day from this calendar and fix the time of day,
        // so the range covers one whole day.
        Calendar currCal = BaseApp.getInstance().getAdjustedCalendar();
        //默认开始时间，为0点0时0分
        startDate = Calendar.getInstance();
        startDate.set(currCal.get(Calendar.YEAR), currCal.get(Calendar.MONTH), currCal.get(Calendar.DATE), 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        //默认结束时间，为23点59分59秒
        endDate = Calendar.getInstance();
        endDate.set(currCal.get(Calendar.YEAR), currCal.get(Calendar.MONTH), currCal.get(Calendar.DATE), 23, 59, 59);
        endDate.set(Calendar.MILLISECOND, 0);

        if (startDate != null) {
            ((TextView)startDateLayout.getChildAt(0)).setText(DateUtil.formatDate(startDate.getTime(), "yyyy-MM-dd"));
        }
        if (endDate != null) {
            ((TextView)endDateLayout.getChildAt(0)).setText(DateUtil.formatDate(endDate.getTime(), "yyyy-MM-dd"));
        }

        boolean[] type;
        // The order follows the picker library: year, month, day, hour, minute, second. Only the
        // date wheels are shown.
        type = new boolean[] { true, true, true, false, false, false };
        // 开始时间选择器
        startPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, type, startDateListener);
        // 结束时间选择器
        endPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, type, endDateListener);

        logUpload = ModbusUtils.findLogUpload(32);
        adapter = new EventListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.libpv_shape_divider_line), true, true);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);

        // The title shows the event-record label followed by the adapter's current count in
        // parentheses, and showEvents rewrites it after every filter.
        navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
    }

    private void initListeners() {
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dropped at once because the progress dialog reports the download.
                // A swipe while downloading does nothing; otherwise it restarts the chain at step
                // 0.
                swipeRefresh.setRefreshing(false);
                if (downloading) {
                    return;
                }
                downloading = true;
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Wraps the click as a join point and hands it to FastClickFilterAspect instead of acting
        // on it here, while onClickAroundBody holds the date handling.
        JoinPoint joinPoint = Factory.makeJP(ON_CLICK_STATIC_PART, this, this, view);
        FastClickFilterAspect.getInstance().filterFastClick(new HandleViewClickClosure(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Opens the start or end picker preset to the current bound, and clicks on any other view are
     * ignored.
     */
    static final void onClickAroundBody(EventRecordActivity activity, View view, JoinPoint joinPoint) {
        if (view.getId() == activity.startDateLayout.getId()) {
            // Assigns the picker library's static date format, which both pickers share, each time
            // before a picker is shown.
            com.bigkoo.pickerview.view.WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            activity.startPicker.setDate(activity.startDate);
            activity.startPicker.show();
        } else if (view.getId() == activity.endDateLayout.getId()) {
            com.bigkoo.pickerview.view.WheelTime.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            activity.endPicker.setDate(activity.endDate);
            activity.endPicker.show();
        }
    }

    private static JoinPoint.StaticPart ON_CLICK_STATIC_PART = null;

    static {
        // Built once when the class loads and reused for every onClick join point.
        Factory factory = new Factory("EventRecordActivity.java", EventRecordActivity.class);
        ON_CLICK_STATIC_PART = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.history.EventRecordActivity", "android.view.View", "view", "", "void"), 164);
    }

    private TimePickerView.OnTimeSelectListener startDateListener = new TimePickerView.OnTimeSelectListener() {

        @Override
        public void onTimeSelect(Date date, View v) {
            // A start day after the current end bound is refused with a toast and nothing changes.
            // Otherwise the day is truncated to midnight and the stored events are filtered again.
            if (date.after(endDate.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER);
            } else {
                startDate = Calendar.getInstance();
                startDate.setTime(date);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                showEvents(eventList, startDate, endDate);
            }
        }
    };

    private TimePickerView.OnTimeSelectListener endDateListener = new TimePickerView.OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            // Compared with startDate at midnight, so any time on the start day itself is
            // accepted. An accepted day is extended to 23:59:59.000; for example, picking the same
            // day as the start gives a one-day window.
            if (date.before(startDate.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE);
            } else {
                endDate = Calendar.getInstance();
                endDate.setTime(date);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 59);
                endDate.set(Calendar.MILLISECOND, 0);
                showEvents(eventList, startDate, endDate);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While the activity is not resumed, the incoming step is held and posted again on
            // resume.
            if (!isResumed) {
                // Only the latest held step is kept, and onResume posts it again. The downloading
                // flag stays true meanwhile, so swipes are still ignored.
                pendingStep = msg.what;
                return;
            }
            // Checked before every step, so a lost link ends the chain at whichever step comes
            // next. The flag is cleared so that a swipe can retry, and the failure hint appears
            // only when no earlier events are loaded.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                downloading = false;
                dismissProgressDialog();
                if (eventList == null || eventList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintText.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
                return;
            }
            // A step number outside 0 to 3 matches no case and does nothing.
            switch (msg.what) {
                case 0://下载数据
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    // The dialog cannot be cancelled, so it stays up until a step 2 failure, a
                    // lost link or the end of the download dismisses it.
                    setProgressDialogCancelable(false);
                    requestDataFormat();
                    break;
                case 1://数据格式
                    checkDataFormat();
                    break;
                case 2://功能选择
                    sendFunctionSelect();
                    break;
                case 3://下载文件
                    downloadRecordFile();
                    break;
            }
        }
    };

    /**
     * 写入数据格式
     */
    private void requestDataFormat() {
        // Neither onSuccess nor onFailure stops the chain, and onFinish posts step 1 whatever the
        // result.
        modbusClient = new AES128ModbusClient(context);
        byte[] address = ByteUtils.longToBytes(1, 2);
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, "\u6570\u636e\u683c\u5f0f", address, 1);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
            }
            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 查看数据格式，Hex码还是ASCII码
     */
    private void checkDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        byte[] data = ModbusUtils.buildOperationReadFrame(context, "\u6570\u636e\u683c\u5f0f");
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // Only a reply that decodes to 1 selects hex. A null reply, any other value or a
                // failure selects ASCII, and onFinish posts step 2 in every case.
                if (data != null && ByteUtils.bytesToInt(data) == 1) {
                    dataFormatHex = true;
                } else {
                    dataFormatHex = false;
                }
            }

            @Override
            public void onFailure(int errorCode) {
                dataFormatHex = false;
            }

            @Override
            public void onFinish() {
                messageHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 发送功能选择
     */
    private void sendFunctionSelect() {
        // Writes the log descriptor's address as two bytes, through the client created in step 1.
        byte[] address = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        byte[] data = ModbusUtils.buildOperationWriteFrame(context, "\u529f\u80fd\u9009\u62e9", address, 1);
        modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // Waits 200 ms before the download step. Only success continues the chain, while a
                // failure stops it and clears downloading.
                messageHandler.sendEmptyMessageDelayed(3, 200);
            }
            @Override
            public void onFailure(int errorCode) {
                downloading = false;
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 下载记录文件
     */
    private void downloadRecordFile() {
        // A new YMODEM client is made for each download, and the field is kept so that onDestroy
        // can cancel it.
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                // A missing or empty file still goes through readRecordFile(null), which clears
                // eventList and the shown list.
                if (file != null && file.exists() && file.length() > 0) {
                    readRecordFile(logUpload.getSaveName());
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                } else {
                    readRecordFile(null);
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                    emptyHintText.setText(R.string.I18N_COMMON_NO_DATA);
                }
            }

            @Override
            public void onFailure() {
                // A failed transfer leaves eventList and the shown list as they were.
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                // The download step clears downloading only here, which lets a later swipe start
                // over.
                downloading = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                // For a progress of 512 out of 2048 the ratio is 0.25, shown as 25%. At a ratio of
                // 1 the text is not updated. A total of 0 gives NaN or infinity, which also fail
                // the test, so no text is set.
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setMinimumFractionDigits(0);
                double percent = progress * 1.0 / total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
                if (percent < 1) {
                    showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + numberFormat.format(percent) + "...");
                }
            }
        });
    }

    /**
     * Rebuilds eventList from the saved file and shows it through the current range. A null or
     * empty name, or a parsed list that is null or empty, leaves eventList null.
     */
    private void readRecordFile(String fileName) {
        List<RecordBean> list = null;
        if (!TextUtils.isEmpty(fileName)) {
            // dataFormatHex from step 1 chooses the parser here and also decides how the first
            // field becomes an event code below.
            if (dataFormatHex) {
                list = FileUtils.readHexRecords(context, fileName, "yyyy-MM-dd HH:mm:ss", 6, 2);
            } else {
                list = FileUtils.readCsvRecords(context, fileName, "yyyy-MM-dd HH:mm:ss");
            }

            if (list != null && list.size() > 0) {
                eventList = new ArrayList<>();
                int code;
                for (RecordBean bean : list) {
                    // A record with no data fields is skipped and produces no event.
                    if (bean.getDatas() != null && bean.getDatas().size() > 0) {
                        try {
                            code = dataFormatHex ? Integer.parseInt(bean.getDatas().get(0)) : -1;
                            try {
                                if (!dataFormatHex) {
                                    // In ASCII format the first field is read as hex, so "123"
                                    // becomes 0x123 = 291. In hex format the decimal value is kept.
                                    code = Integer.parseInt(bean.getDatas().get(0), 16);
                                }
                            } catch (NumberFormatException e) {
                                // 无法按十六进制解析时为 -1
                            }
                        } catch (NumberFormatException e) {
                            // In hex format, a first field that is not a decimal integer becomes
                            // -1 before the lookup.
                            code = -1;
                        }
                        // The code, which is -1 when it can't be parsed, is looked up and stamped
                        // with the record's time. Each remaining record adds one event, duplicates
                        // included.
                        Event event = ModbusUtils.findEvent(code);
                        event.setTime(bean.getTime());
                        eventList.add(event);
                    }
                }
            } else {
                eventList = null;
            }
        } else {
            eventList = null;
        }
        // Runs for every outcome, so the title count and empty view always match the new
        // eventList.
        showEvents(eventList, startDate, endDate);
    }

    private void showEvents(List<Event> events, Calendar startDate, Calendar endDate) {
        if (startDate != null) {
            ((TextView)startDateLayout.getChildAt(0)).setText(DateUtil.formatDate(startDate.getTime(), "yyyy-MM-dd"));
        }
        if (endDate != null) {
            ((TextView)endDateLayout.getChildAt(0)).setText(DateUtil.formatDate(endDate.getTime(), "yyyy-MM-dd"));
        }

        // Filters from the full list each time, so changing the range never loses events that fell
        // outside the old range.
        if (events != null && events.size() > 0) {
            List<Event> filterEvents = new ArrayList<>();
            for (Event event : events) {
                // Both bounds are inclusive. An event stamped exactly at startDate 00:00:00.000 is
                // kept, and so is one at 23:59:59.000 on the end day.
                if (!event.getTime().after(endDate) && !event.getTime().before(startDate)) {
                    filterEvents.add(event);
                }
            }
            // The filtered events are sorted by Event's natural order.
            Collections.sort(filterEvents);
            adapter.setEvents(filterEvents);
        } else {
            adapter.setEvents(null);
        }
        adapter.notifyDataSetChanged();
        navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
        // The empty view follows the adapter's count, not the events argument, so it also appears
        // when the range excludes every event.
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // pendingStep is cleared before posting so that the step is replayed only once. The value
        // -1 means none, and the steps run from 0 to 3.
        super.onResume();
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            messageHandler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending and delayed steps, including the 200 ms wait before step 3, so that none
        // runs after the activity is destroyed.
        messageHandler.removeCallbacksAndMessages(null);

        // Cancels only a transfer that is still in progress.
        if (null != ymodemClient && ymodemClient.isDownloading()) {
            ymodemClient.cancel();
        }
    }

}
