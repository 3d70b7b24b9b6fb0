/*
 * Reads the device's event log over Bluetooth and lists the events that fall in a chosen day
 * range. The Handler runs a chain of steps: write the data format, read it back, select the log
 * type, then download the log file with Ymodem. Each step's callback posts the next message
 * number. The downloaded file is parsed into the events cache, and the date pickers only filter
 * that cache again, so the device is read only on create or on a refresh pull. isLoading allows
 * one chain at a time, and a step that arrives while paused waits in pendingStep for onResume.
 */
package com.torverel.libes.ui.history;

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
import com.torverel.libes.R;
import com.torverel.libes.adapter.EventRecordAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 事件记录
 */
public class EventRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Join point for onClick, built once in the static block and handed to FastClickFilterAspect's
     * filter with each click.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        Factory factory = new Factory("EventRecordActivity.java", EventRecordActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.libes.ui.history.EventRecordActivity", "android.view.View", "view", "", "void"), 154);
    }

    /**
     * Created anew at steps 0 and 1. Step 2 reuses the instance from step 1, so the steps must run
     * in order.
     */
    private AES128ModbusClient modbusClient; //蓝牙命令发送
    /**
     * Set when a download starts. onDestroy cancels it if it is still downloading.
     */
    private YmodemClient fileClient; //Ymodem文件读取协议

    private SwipeRefreshLayout refreshLayout; //刷新组件
    private TextView titleView; //标题
    private ImageView backButton; //返回按钮
    private ImageView optionButton; //选择按钮
    private ViewGroup startDateLayout; //开始日期
    private ViewGroup endDateLayout; //结束日期
    private RecyclerView recordList; //日志列表
    private View emptyView; //空页面
    private TextView emptyHintView; //空页面提示

    private EventRecordAdapter adapter; //日志列表适配器
    private TimePickerView startPicker; //开始时间选择器
    private TimePickerView endPicker; //结束时间选择器
    private Calendar startCalendar; // 开始日期
    private Calendar endCalendar; // 结束日期
    /**
     * Descriptor from ModbusUtils.findLogUpload. Its address is written in step 2, and it drives
     * the Ymodem download and names the saved file that gets parsed.
     */
    private LogUpload logUpload; //日志下载参数
    /**
     * Cache of every parsed event, unfiltered, or null when nothing was read. Date changes filter
     * this list again without another device read.
     */
    private List<Event> events; //故障告警集合
    /**
     * Set in step 1 from the device reply and read when the file is parsed. It stays false on a
     * failure or on any reply other than 1.
     */
    private boolean isCsvFormat = false; //是否是CSV格式文件
    /**
     * True from the start of a read chain until it ends, fails or the link is lost. A refresh pull
     * during that time is ignored.
     */
    private boolean isLoading = false; //是否正在加载数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_event_record);
        initViews();
        initData();
        initListeners();
        // Marked busy before step 0 is posted, so a refresh pull cannot start a second chain.
        isLoading = true;
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        optionButton = (ImageView) findViewById(R.id.iv_option);
        recordList = (RecyclerView) findViewById(R.id.rv_fault_list);
        emptyView = findViewById(R.id.empty_view);
        emptyHintView = (TextView) findViewById(R.id.tv_empty_hint);
        startDateLayout = (ViewGroup) findViewById(R.id.ll_start_date);
        endDateLayout = (ViewGroup) findViewById(R.id.ll_end_date);
    }

    private void initData() {
        refreshLayout.setColorSchemeResources(R.color.swipe_color);
        // Both bounds come from the app's adjusted calendar day: the start is 00:00:00.000 and the
        // end is 23:59:59.000 of that day, so the first view covers one full day.
        Calendar calendar = BaseApp.getInstance().getAdjustedCalendar();
        startCalendar = Calendar.getInstance();
        startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        endCalendar = Calendar.getInstance();
        endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        endCalendar.set(Calendar.MILLISECOND, 0);
        if (startCalendar != null) {
            TextView tvStart = (TextView) startDateLayout.getChildAt(0);
            tvStart.setText(DateUtil.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
        }
        if (endCalendar != null) {
            TextView tvEnd = (TextView) endDateLayout.getChildAt(0);
            tvEnd.setText(DateUtil.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
        }
        // Only the first three picker fields are switched on, and both pickers span the years 2000
        // to 2099.
        boolean[] showTypes = new boolean[]{true, true, true, false, false, false};
        startPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, showTypes, startDateListener);
        endPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, showTypes, endDateListener);
        logUpload = ModbusUtils.findLogUpload(32);
        adapter = new EventRecordAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recordList.setLayoutManager(manager);
        DividerItemDecoration item = new DividerItemDecoration(getResources().getDrawable(R.drawable.libes_shape_divider_line), true, true);
        recordList.addItemDecoration(item);
        recordList.setAdapter(adapter);
        titleView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once; reading progress is shown by the progress dialog
                // instead.
                refreshLayout.setRefreshing(false);
                if (isLoading) {
                    return;
                }
                isLoading = true;
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The click goes through FastClickFilterAspect's filter together with this activity, the
        // view and a join point for this call.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new EventRecordClickClosure(new Object[]{this, view, Factory.makeJP(onClickJoinPoint, this, this, view)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Handles the back button and the two date fields, opening each picker preset to its current
     * bound. Any other view is ignored.
     */
    static final void onViewClicked(EventRecordActivity activity, View view, JoinPoint joinPoint) {
        if (view.getId() == activity.backButton.getId()) {
            activity.finish();
        } else if (view.getId() == activity.startDateLayout.getId()) {
            activity.startPicker.setDate(activity.startCalendar);
            activity.startPicker.show();
        } else if (view.getId() == activity.endDateLayout.getId()) {
            activity.endPicker.setDate(activity.endCalendar);
            activity.endPicker.show();
        }
    }

    private TimePickerView.OnTimeSelectListener startDateListener = new TimePickerView.OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            // A start later than the current end is rejected with a toast and leaves the range as
            // it was. Otherwise the start snaps to midnight of the picked day, and the cached
            // events are filtered again without reading the device.
            if (date.after(endCalendar.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER);
            } else {
                startCalendar.setTime(date);
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                showEvents(events, startCalendar, endCalendar);
            }
        }
    };
    private TimePickerView.OnTimeSelectListener endDateListener = new TimePickerView.OnTimeSelectListener() {
        @Override
        public void onTimeSelect(Date date, View v) {
            // Mirrors the start check: an end before the start is rejected. Otherwise the end
            // moves to 23:59:59 of the picked day, so events anywhere in that day count.
            if (date.before(startCalendar.getTime())) {
                showLongToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE);
            } else {
                endCalendar.setTime(date);
                endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endCalendar.set(Calendar.MINUTE, 59);
                endCalendar.set(Calendar.SECOND, 59);
                endCalendar.set(Calendar.MILLISECOND, 0);
                showEvents(events, startCalendar, endCalendar);
            }
        }
    };

    /** Step held while the activity is not resumed, -1 when none. */
    private int pendingStep = -1;

    /**
     * Drives the read steps. Messages that arrive while the activity is not resumed are held and
     * posted again on resume. A lost Bluetooth link ends loading, and the empty page shows a read failure only when no
     * events are cached, so earlier results stay visible.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //不在前台页面时，这一步留到 onResume 再发
            if (!isResumed) {
                // Only the last held step is kept; a later message overwrites an earlier one.
                pendingStep = msg.what;
                return;
            }
            //蓝牙已断开
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                isLoading = false;
                dismissProgressDialog();
                if (events == null || events.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintView.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
                return;
            }
            switch (msg.what) {
                // Step 0 shows a dialog the user cannot cancel. It stays up until a failure, a
                // disconnect or the end of the download dismisses it.
                case 0:
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    setProgressDialogCancelable(false);
                    queryDataFormat();
                    break;
                case 1:
                    readDataFormatResult();
                    break;
                case 2:
                    selectRecordFunction();
                    break;
                case 3:
                    downloadRecords();
                    break;
            }
        }
    };

    /**
     * 写入数据格式
     */
    private void queryDataFormat() {
        modbusClient = new AES128ModbusClient(context);
        // Writes the value 1 as two bytes before the format is read back in step 1.
        byte[] data = ByteUtils.longToBytes(1, 2);
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, "\u6570\u636e\u683c\u5f0f", data, 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {

            // The format read (step 1) is posted from onFinish; neither onSuccess nor onFailure
            // posts anything.
            @Override
            public void onFinish() {
                //获取数据文件格式 0-十六进制 1-CSV格式
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int code) {

            }

            @Override
            public void onSuccess(byte[] response) {
            }
        });
    }

    /**
     * 读取数据格式
     */
    private void readDataFormatResult() {
        modbusClient = new AES128ModbusClient(context);
        byte[] command = ModbusUtils.buildOperationReadFrame(context, "\u6570\u636e\u683c\u5f0f");
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {

            @Override
            public void onSuccess(byte[] response) {
                // A null reply or any value other than 1 keeps hex mode, and only 1 selects CSV.
                // For example, a reply decoding to 0 leaves isCsvFormat false.
                if (response == null || ByteUtils.bytesToInt(response) != 1) {
                    isCsvFormat = false;
                } else {
                    isCsvFormat = true;
                }
            }

            @Override
            public void onFailure(int code) {
                //错误格式按16进制处理
                isCsvFormat = false;
            }

            // Step 2 is posted only from onFinish.
            @Override
            public void onFinish() {
                //选择日志类型
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 选择日志类型
     */
    private void selectRecordFunction() {
        //选择功能码
        byte[] value = ByteUtils.longToBytes(logUpload.getAddress(), 2);
        // Uses the client created in step 1, so this step must not run before it. The log type is
        // chosen by writing the descriptor's address as two bytes.
        byte[] command = ModbusUtils.buildOperationWriteFrame(context, "\u529f\u80fd\u9009\u62e9", value, 1);
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {

            // Step 3 is posted 200 ms after a successful write, not at once.
            @Override
            public void onSuccess(byte[] response) {
                //下载日志文件
                handler.sendEmptyMessageDelayed(3, 200);
            }

            // A failed selection ends the chain here. Loading is cleared and the dialog closed, so
            // a refresh pull can start again.
            @Override
            public void onFailure(int code) {
                isLoading = false;
                dismissProgressDialog();
                //读取日志失败
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 下载日志文件
     */
    private void downloadRecords() {
        fileClient = new YmodemClient(this);
        fileClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {

            @Override
            public void onSuccess(File file) {
                // A missing or zero-length file clears the cache through parseRecordFile(null),
                // which also refreshes the list to empty.
                if (file == null || !file.exists() || file.length() <= 0) {
                    parseRecordFile(null);
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                    emptyHintView.setText(R.string.I18N_COMMON_NO_DATA);
                } else {
                    // The file to parse is named by the descriptor's save name, not taken from the
                    // callback's File.
                    parseRecordFile(logUpload.getSaveName());
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                }
            }

            @Override
            public void onFailure() {
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                // Loading ends here, which lets a refresh pull start a new chain.
                isLoading = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long progress, long total) {
                //已下载 百分比
                NumberFormat percentFormat = NumberFormat.getPercentInstance();
                percentFormat.setMinimumFractionDigits(0);
                // Fraction done: 512 of 2048 gives 0.25, shown as 25%. At 1 or more the dialog
                // text is left unchanged.
                double rate = (double) progress / (double) total;
                BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + rate);
                if (rate < 1) {
                    showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + percentFormat.format(rate) + "...");
                }
            }
        });
    }

    /**
     * Ymodem下载故障码并解析文件，得到Event集合
     */
    private void parseRecordFile(String filePath) {
        // A null or empty path clears the cache.
        if (!TextUtils.isEmpty(filePath)) {
            List<RecordBean> recordList;
            if (isCsvFormat) {
                recordList = FileUtils.readHexRecords(context, filePath, "yyyy-MM-dd HH:mm:ss", 6, 2);
            } else {
                recordList = FileUtils.readCsvRecords(context, filePath, "yyyy-MM-dd HH:mm:ss");
            }
            // The cache is replaced as a whole, and a file with no records sets it to null.
            if (recordList != null && recordList.size() > 0) {
                List<Event> array = new ArrayList<>();
                for (RecordBean record : recordList) {
                    // Records without data are skipped. Each other record gives one event whose
                    // code is the first data field and whose time is the record's time.
                    if (record.getDatas() != null && record.getDatas().size() > 0) {
                        //故障类型数值
                        int number = -1;
                        // If parsing fails, the code stays -1 in both modes.
                        try {
                            number = isCsvFormat ? Integer.parseInt(record.getDatas().get(0)) : -1;
                            //十六进制文件中的数值按16进制解析
                            if (!isCsvFormat) {
                                // Hex files hold the code as hex digits, read in base 16. For
                                // example, "10" gives 16 and "1A" gives 26.
                                number = Integer.parseInt(record.getDatas().get(0), 16);
                            }
                        } catch (NumberFormatException e) {
                            //无法解析时保留当前值
                        }
                        Event event = ModbusUtils.findEvent(number);
                        event.setTime(record.getTime());
                        array.add(event);
                    }
                }
                events = array;
            } else {
                events = null;
            }
        } else {
            events = null;
        }
        // The new cache is shown with the current date range, so a fresh read keeps the bounds the
        // user chose.
        showEvents(events, startCalendar, endCalendar);
    }

    /**
     * Uses inclusive bounds, so an event exactly at the start or end instant is kept. The kept
     * events are sorted by Event's natural order, and the title shows their count.
     */
    private void showEvents(List<Event> events, Calendar startTime, Calendar endTime) {
        if (startTime != null) {
            TextView tvStart = (TextView) startDateLayout.getChildAt(0);
            tvStart.setText(DateUtil.formatDate(startTime.getTime(), "yyyy-MM-dd"));
        }
        if (endTime != null) {
            TextView tvEnd = (TextView) endDateLayout.getChildAt(0);
            tvEnd.setText(DateUtil.formatDate(endTime.getTime(), "yyyy-MM-dd"));
        }
        if (events != null && events.size() > 0) {
            List<Event> array = new ArrayList<>();
            for (Event event : events) {
                // With the default range, an event at 23:59:59 is kept and one at 00:00:00 of the
                // next day is not.
                if (!event.getTime().after(endTime) && !event.getTime().before(startTime)) {
                    array.add(event);
                }
            }
            Collections.sort(array);
            adapter.setItems(array);
        } else {
            // With no events the adapter is cleared, the title shows (0) and the empty page
            // appears.
            adapter.setItems(null);
        }
        adapter.notifyDataSetChanged();
        titleView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The held step runs once, because pendingStep is reset before it is posted again. If the
        // activity pauses again first, the handler holds it again.
        if (pendingStep >= 0) {
            int step = pendingStep;
            pendingStep = -1;
            handler.sendEmptyMessage(step);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued steps are dropped so that none runs after destruction, and a running download is
        // stopped.
        handler.removeCallbacksAndMessages(null);
        if (fileClient != null && fileClient.isDownloading()) {
            fileClient.cancel();
        }
    }
}
