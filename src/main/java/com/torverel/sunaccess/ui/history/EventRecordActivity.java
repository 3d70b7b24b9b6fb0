/*
 * Downloads the device's event log over Bluetooth and shows it as a list filtered by a start day
 * and an end day. The download runs as numbered Handler messages, and each callback posts the next
 * step: 0 writes the "数据格式" register, 1 reads it back to set hexFormat, 2 writes the log address
 * to the "功能选择" register, and 3 fetches the file over Ymodem. The file is parsed into the events
 * field. refreshList filters and sorts that list against the two calendars whenever the file loads
 * or a picker changes a bound.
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
import com.torverel.sunaccess.adapter.history.EventAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.Event;
import com.torverel.sunaccess.bean.LogUpload;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.RecordBean;
import com.torverel.sunaccess.bean.YmodemClient;
import com.tencent.bugly.crashreport.BuglyLog;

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

    private TextView titleView;
    private ImageView backButton;
    private ImageView optionButton;
    private SwipeRefreshLayout swipeRefresh; //刷新页面数据

    private EventAdapter adapter; //事件记录适配器
    private RecyclerView recyclerView; //事件记录列表
    private View emptyView;
    private TextView emptyHintView;

    private ViewGroup startDateLayout; //筛选开始日期
    private ViewGroup endDateLayout;//筛选结束日期
    private Calendar startCalendar; //筛选开始日期，默认为当天凌晨0点0分0秒
    private Calendar endCalendar; //筛选结束日期,默认当天23点59分59秒
    private TimePickerView startPicker;
    private TimePickerView endPicker;

    /**
     * Created anew for each Ymodem download, so onDestroy can cancel a transfer that is still
     * running.
     */
    private YmodemClient ymodemClient;
    /**
     * Replaced in steps 0 and 1; step 2 sends through the client that step 1 created, so the steps
     * must run in order.
     */
    private ModbusClient modbusClient;
    /**
     * Describes the log file to fetch: step 2 writes its address, and its save name is used to
     * read the file after the download.
     */
    private LogUpload logUpload;
    private List<Event> events; //事件记录列表
    /**
     * Set in step 1 from the value read back from the device; it chooses how the file is parsed
     * and how each event code is read.
     */
    private boolean hexFormat = false;
    /**
     * True from the start of step 0 until the download ends or fails, so a pull-to-refresh cannot
     * start a second chain.
     */
    private boolean downloading = false;
    /**
     * A value of -1 means no step is held.
     */
    private int pendingStep = -1; //暂停时未执行的下载步骤

    /**
     * The views must exist before initData fills them and before listeners attach; the first
     * download starts at once by posting step 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_record);
        initViews();
        initData();
        initListeners();
        downloading = true;
        handler.sendEmptyMessage(0);
    }

    private void initViews(){
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        titleView = (TextView)findViewById(R.id.tv_title);
        backButton = (ImageView)findViewById(R.id.iv_back);
        optionButton = (ImageView)findViewById(R.id.iv_option);
        recyclerView = (RecyclerView)findViewById(R.id.rv_fault_list);
        emptyView = findViewById(R.id.empty_view);
        emptyHintView = (TextView)findViewById(R.id.tv_empty_hint);
        startDateLayout = (ViewGroup)findViewById(R.id.ll_start_date);
        endDateLayout = (ViewGroup)findViewById(R.id.ll_end_date);
    }

    private void initData(){
        // 加载数据时的动画
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Both bounds take their date from the application's current calendar, so the range starts
        // as that whole day, from 00:00:00 to 23:59:59.
        Calendar currentCalendar = MainApplication.getInstance().getCurrentCalendar();

        startCalendar = Calendar.getInstance();
        startCalendar.set(currentCalendar.get(Calendar.YEAR),currentCalendar.get(Calendar.MONTH),currentCalendar.get(Calendar.DAY_OF_MONTH),0,0,0);

        endCalendar = Calendar.getInstance();
        endCalendar.set(currentCalendar.get(Calendar.YEAR),currentCalendar.get(Calendar.MONTH),currentCalendar.get(Calendar.DAY_OF_MONTH),23,59,59);

        if(startCalendar != null){
            ((TextView)(startDateLayout.getChildAt(0))).setText(DateUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
        }
        if(endCalendar != null){
            ((TextView)(endDateLayout.getChildAt(0))).setText(DateUtils.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
        }

        startPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        startPicker.ʻ(false);
        startPicker.ʼ(true);

        endPicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        endPicker.ʻ(false);
        endPicker.ʼ(true);

        // The log description comes from CommandFactory; its address and save name drive steps 2
        // and 3.
        logUpload = CommandFactory.getLogUpload(32);

        adapter = new EventAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line), true, true);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        titleView.setText(getString(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
    }

    private void initListeners(){
        backButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner stops at once, and progress shows in the dialog that step 0
                // opens; a new download starts only when none is running.
                swipeRefresh.setRefreshing(false);
                if(!downloading){
                    downloading = true;
                    handler.sendEmptyMessage(0);
                }
            }
        });

        startPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // A start day later than the current end is rejected with a toast and the range
                // stays unchanged. Otherwise the start moves to midnight of the chosen day, and
                // the list is filtered again from the events already loaded, with no new download.
                if (date.after(endCalendar.getTime())) {
                    showToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER);
                } else {
                    startCalendar.setTime(date);
                    startCalendar.set(Calendar.HOUR_OF_DAY,0);
                    startCalendar.set(Calendar.MINUTE,0);
                    startCalendar.set(Calendar.SECOND,0);
                    refreshList(events,startCalendar,endCalendar);
                }
            }
        });

        endPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Works like the start picker: an end before the start is rejected; otherwise the
                // end becomes 23:59:59 of the chosen day, so that whole day is included.
                if (date.before(startCalendar.getTime())) {
                    showToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE);
                } else {
                    endCalendar.setTime(date);
                    endCalendar.set(Calendar.HOUR_OF_DAY,23);
                    endCalendar.set(Calendar.MINUTE,59);
                    endCalendar.set(Calendar.SECOND,59);
                    refreshList(events,startCalendar,endCalendar);
                }
            }
        });
    }

    /**
     * Runs the download steps on the main thread; each step's callback posts the next message, so
     * steps 0 to 3 run one after another.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the screen is not resumed are held back, and that step
            // is sent again when the screen resumes.
            if (!resumed) {
                pendingStep = msg.what;
                return;
            }
            // A lost Bluetooth link ends the chain at whatever step it reached. The failure hint
            // appears only when no events were loaded earlier, so an existing list stays visible.
            if(!MainApplication.getInstance().getBluetoothClient().isConnected()){
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                downloading = false;
                dismissProgressDialog();
                if(events == null || events.size() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintView.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                }
                return;
            }
            switch (msg.what) {
                case 0:
                    showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD);
                    // The user cannot dismiss the dialog while the chain runs; it closes on
                    // failure or when the download finishes.
                    setProgressCancelable(false);
                    sendRecordRequest();
                    break;
                case 1: //查询数据格式
                    queryDataFormat();
                    break;
                case 2://功能选择
                    sendFunctionSelect();
                    break;
                case 3://下载文件
                    downloadRecordFile();
                    break;
                default:
                    break;
            }
        }
    };

   @Override
    public void onClick(View view) {
        // Each date row opens its picker preset to the current bound, so the picker starts on the
        // day already chosen.
        if(view.getId() == backButton.getId()){
            finish();
        }else if(view.getId() == startDateLayout.getId()){
            startPicker.setTime(startCalendar.getTime());
            startPicker.show();
        }else if(view.getId() == endDateLayout.getId()){
            endPicker.setTime(endCalendar.getTime());
            endPicker.show();
        }
   }

    /**
     * Step 0 writes 1 to the "数据格式" register. Success and failure are ignored, and onFinish posts
     * step 1 whatever the result.
     */
    private void sendRecordRequest(){
        modbusClient = new ModbusClient(context);
        //写入数据格式
        byte[] address = ByteUtils.intToBytes(1,2);
        byte[] buffer = CommandFactory.buildWriteCommand(context, "数据格式", address, 1);
        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {

            }

            @Override
            public void onFailure(int error) {

            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 【查询数据格式】
     */
    private void queryDataFormat(){
        // Step 1 reads the same register back. hexFormat becomes true only when the reply decodes
        // to 1; a null reply or a failure leaves it false. onFinish posts step 2 either way.
        modbusClient = new ModbusClient(context);
        byte[] buffer = CommandFactory.buildReadCommand(context, "数据格式");
        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                if(bytes != null && ByteUtils.bytesToInt(bytes) == 1){
                    hexFormat = true;
                }else{
                    hexFormat = false;
                }
            }

            @Override
            public void onFailure(int error) {
                hexFormat = false;
            }

            @Override
            public void onFinish() {
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 【功能选择】
     */
    private void sendFunctionSelect(){
        // Step 2 writes the log's address to the "功能选择" register through the client from step 1.
        // On success it waits 200 ms before step 3; on failure the chain ends here, since nothing
        // posts step 3.
        byte[] address = ByteUtils.intToBytes(logUpload.getAddress(),2);
        byte[] buffer = CommandFactory.buildWriteCommand(context, "功能选择", address, 1);
        modbusClient.send(buffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                handler.sendEmptyMessageDelayed(3,200);
            }

            @Override
            public void onFailure(int error) {
                downloading = false;
                dismissProgressDialog();
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Step 3 fetches the file over Ymodem. A non-empty file is parsed by its save name; a missing
     * or empty file clears the list and shows the no-data hint. onFinish ends the download state
     * and closes the dialog.
     */
    private void downloadRecordFile(){
        ymodemClient = new YmodemClient(this);
        ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
            @Override
            public void onSuccess(File file) {
                if(file != null && file.exists() && file.length() > 0){
                    loadRecords(logUpload.getSaveName());
                    showToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                }else{
                    loadRecords(null);
                    showToast(R.string.I18N_COMMON_NO_DATA);
                    emptyHintView.setText(R.string.I18N_COMMON_NO_DATA);
                }
            }

            @Override
            public void onFailure() {
                showToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
            }

            @Override
            public void onFinish() {
                downloading = false;
                dismissProgressDialog();
            }

            @Override
            public void onLoading(long currentPosition, long total) {
                NumberFormat format = NumberFormat.getPercentInstance();
                format.setMinimumFractionDigits(0);
                // Progress is a fraction, so 512 of 2048 gives 0.25, shown as 25%. At 1 or above
                // the dialog text is left as it is; a total of 0 gives NaN or infinity, which also
                // fails the < 1 test.
                float progress = (float)currentPosition / total;
                BuglyLog.e(tag,"progress = " + currentPosition + ";total=" + total + ";percent =" + progress);
                if(progress < 1){
                    showProgressDialog(getString(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + format.format(progress) + "...");
                }
            }
        });
    }

    /**
     * 读取文件并加载到列表
     * @param fileName 记录文件名
     */
    private void loadRecords(String fileName){
        // An empty or null name clears the loaded events. Otherwise each parsed record that
        // carries data becomes an Event, and the list is redrawn in both cases.
        if(!TextUtils.isEmpty(fileName)){
            String splicing = DateUtils.DATE_TIME_PATTERN;
            //读取文件数据
            List<RecordBean> records = null;
            if(hexFormat){
                records = FileUtils.readRecords(context,fileName,splicing,6,2);
            }else{
                records = FileUtils.readRecords(context,fileName,splicing);
            }
            if(records != null && records.size() > 0){
                List<Event> events = new ArrayList<>();
                for (RecordBean bean :records) {
                    // Records without data are skipped, so the event list can be shorter than the
                    // record list.
                    if(bean.getDatas() != null && bean.getDatas().size() > 0){
                        // The code stays -1 when the first data string does not parse, and
                        // getEvent is then called with -1.
                        int code = -1;
                        try{
                            String codeHex = bean.getDatas().get(0);
                            // When hexFormat is true the code text is read as decimal, so "12"
                            // gives 12.
                            code = hexFormat ? Integer.parseInt(codeHex) : -1;
                            // In the non-hex path the text is read as hexadecimal, so "12" and
                            // "0012" become 18 and "1A" becomes 26.
                            if(!hexFormat){
                                code = Integer.parseInt(codeHex,16);
                            }
                        }catch (NumberFormatException exp){ }
                        Event event = CommandFactory.getEvent(code);
                        event.setTime(bean.getTime());
                        events.add(event);
                    }
                }
                // A file with no records sets the field to null rather than to an empty list.
                this.events = events;
            }else{
                this.events = null;
            }
        }else{
            this.events = null;
        }
        // The local list is out of scope here, so the field is passed, and refreshList filters it
        // against the current bounds.
        refreshList(events,startCalendar,endCalendar);
    }

    /**
     * Called both after a download and after a bound changes. It rewrites the labels from the
     * bounds and sorts matching events by Event's natural order. The title count and the empty
     * view then follow the adapter's item count.
     */
    private void refreshList(List<Event> events,Calendar startCalendar,Calendar endCalendar){
        if(startCalendar != null){
            ((TextView)(startDateLayout.getChildAt(0))).setText(DateUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
        }
        if(endCalendar != null){
            ((TextView)(endDateLayout.getChildAt(0))).setText(DateUtils.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
        }
        if(events != null && events.size() > 0){
            List<Event> showEvents = new ArrayList<>();
            for (Event event:events) {
                // Both bounds are inclusive, so an event stamped exactly at the start or end time
                // is kept.
                if(!event.getTime().after(endCalendar) && !event.getTime().before(startCalendar)){
                    showEvents.add(event);
                }
            }
            Collections.sort(showEvents);
            adapter.setData(showEvents);
        }else{
            adapter.setData(null);
        }
        adapter.notifyDataSetChanged();
        titleView.setText(getString(R.string.I18N_COMMON_EVENT_RECORD) + "(" + adapter.getItemCount() + ")");
        if(adapter.getItemCount() > 0){
            emptyView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replays a step held back while the screen was paused; pendingStep is cleared before posting,
     * so the handler can hold the step again if the screen is still not resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(pendingStep >= 0){
            int step = pendingStep;
            pendingStep = -1;
            handler.sendEmptyMessage(step);
        }
    }

    /**
     * Dropping queued messages stops any pending step, including the delayed step 3, from running
     * after the screen is gone; a Ymodem transfer still in progress is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if(ymodemClient != null){
            if(ymodemClient.isDownloading()){
                ymodemClient.cancel();
            }
        }
    }
}
