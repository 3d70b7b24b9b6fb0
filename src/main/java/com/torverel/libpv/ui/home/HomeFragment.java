/*
 * Runs a Handler-driven read loop against a device through AES128ModbusClient and writes each
 * reply into the views and the chart. onCreateView wires views, client and listeners in that
 * order. loadData or a pull to refresh starts the loop, while onPause, losing visibility or losing
 * the Bluetooth link stops it. Each step sends one read and posts the next step from that read's
 * onFinish callback, so steps 0 to 3 run in order and step 3 decides whether the curve read in
 * step 4 runs. The loop, the refresh listener and the click listeners share totalPowerValid,
 * lastSyncMinute, pollRound, pollStopped and the swipe container's Boolean tag.
 */
package com.torverel.libpv.ui.home;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineData;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.ValueFormatter;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Home screen: shows power, daily and total yield, device status, PID state and the day's power
 * curve, polled over Bluetooth by a chain of Handler messages. Implements IAxisValueFormatter so it can label the
 * chart's x axis.
 */
public class HomeFragment extends BaseFragment implements IAxisValueFormatter {

    private View rootView;
    private ImageView statusIcon;
    private TextView powerText;
    private TextView todayGenerateText;
    private TextView totalGenerateText;
    private CombinedChart trendChart;

    private TextView deviceTimeText;
    private TextView deviceStatusText;
    private TextView deviceSnText;
    /**
     * Package-private so both click listeners can check isRefreshing before they act. Its tag
     * holds a Boolean busy flag that the refresh listener reads.
     */
    VerticalSwipeRefreshLayout swipeContainer;

    private TextView pidStatusText;

    /**
     * Replaced by a new client on every loadData, so a callback can belong to a client built
     * earlier.
     */
    private AES128ModbusClient modbusClient;
    private BaseApp deviceManager;
    private Application application;
    /**
     * Step 0 sets this when the newer total register gave usable bytes; step 1 then leaves the
     * total text alone. onPause clears it.
     */
    private boolean totalPowerValid = false;

    /**
     * Minute of the device clock at the last successful curve read. The value -1 makes the next
     * step 3 read the curve whatever the minute is.
     */
    private int lastSyncMinute = -1;

    /**
     * Set when the poll loop ended on a disconnect; a pull to refresh then starts it again.
     */
    private boolean pollStopped = false;

    /**
     * Round number carried in arg1 of each poll step. Steps of an earlier round are dropped.
     */
    private int pollRound;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is the BaseFragment field used as the BuglyLog tag in every log call below.
        tag = HomeFragment.class.getSimpleName();
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libpv_fragment_home, container, false);

        // initViews must run first because initManagers writes to deviceSnText and trendChart, and
        // initListeners needs statusIcon, pidStatusText and swipeContainer.
        initViews();
        initManagers();
        initListeners();
        return rootView;
    }

    private void initViews() {
        statusIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        powerText = (TextView) rootView.findViewById(R.id.tv_power);
        todayGenerateText = (TextView) rootView.findViewById(R.id.tv_today_generate);
        totalGenerateText = (TextView) rootView.findViewById(R.id.tv_total_generate);
        trendChart = (CombinedChart) rootView.findViewById(R.id.chart_trend);
        deviceTimeText = (TextView) rootView.findViewById(R.id.tv_device_time);
        deviceStatusText = (TextView) rootView.findViewById(R.id.tv_device_status);
        deviceSnText = (TextView) rootView.findViewById(R.id.tv_device_sn);
        swipeContainer = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        pidStatusText = (TextView) rootView.findViewById(R.id.tv_pid_status);
        // Disabled until step 2 reads the PID option whose value is 8, so until then taps do not
        // reach FindFaultClickListener.
        pidStatusText.setEnabled(false);
    }

    private void initManagers() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        deviceManager = BaseApp.getInstance();
        application = BaseApp.getApplication();
        // This first client is built on the activity; loadData later swaps in one built on the
        // application.
        modbusClient = new AES128ModbusClient(getActivity());
        // A pending address that is empty or equal to "NO SN" shows no serial line; any other
        // address shows as "SN:" followed by the address.
        if ("NO SN".equals(deviceManager.getPendingAddress()) || TextUtils.isEmpty(deviceManager.getPendingAddress())) {
            deviceSnText.setText("");
        } else {
            deviceSnText.setText("SN:" + deviceManager.getPendingAddress());
        }
        setupChart();
    }

    private void initListeners() {
        statusIcon.setOnClickListener(new OnlineFaultClickListener(this));
        pidStatusText.setOnClickListener(new FindFaultClickListener(this));
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the link down, the spinner is stopped and the busy tag cleared at once, so
                // the user is not left waiting on a loop that cannot run.
                if (!deviceManager.getBluetooth().isConnected()) {
                    swipeContainer.setRefreshing(false);
                    swipeContainer.setTag(false);
                    showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                    return;
                }

                // A true tag means the loop is in the middle of a curve refresh, so a second pull
                // adds nothing.
                if ((boolean) swipeContainer.getTag()) {
                    return;
                }

                swipeContainer.setTag(true);

                // Resetting to -1 makes the running loop's next step 3 take the curve branch. That
                // curve step clears the spinner and the tag in its onFinish.
                lastSyncMinute = -1;
                // Only a loop that ended on a disconnect needs restarting. A live loop is left
                // alone so two chains never run together, and the new round number makes any stray
                // step of the old chain stale.
                if (pollStopped) {
                    pollStopped = false;
                    pollHandler.removeCallbacksAndMessages(null);
                    pollRound++;
                    pollHandler.sendMessage(pollHandler.obtainMessage(0, pollRound, 0));
                }
            }
        });
    }

    /**
     * Reads the PID alarm code once and opens FaultDetailActivity for codes 432, 433 and 434 only.
     * A reply that is not 2 bytes, or holds any other code, shows the same Bluetooth data toast as
     * a failed read.
     */
    final void findPidFault() {
        byte[] sendCommand = ModbusUtils.buildOperationReadFrame(getActivity(), "PID告警码");
        BuglyLog.e(tag, "findPIDFault发送指令: " + ByteUtils.bytesToHexString(sendCommand));
        modbusClient.sendCommand(sendCommand, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                BuglyLog.e(tag, "findPIDFault=" + ByteUtils.bytesToInt(buffer));
                if (buffer == null || buffer.length != 2) {
                    onFailure(0);
                    return;
                }
                int faultCode = ByteUtils.bytesToInt(buffer);
                if (faultCode == 432 || faultCode == 433 || faultCode == 434) {
                    Fault fault = ModbusUtils.findFault(faultCode);
                    FaultDetailActivity.start(getActivity(), fault);
                } else {
                    onFailure(0);
                }

            }

            @Override
            public void onFailure(int control) {
                showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DATA);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Sets fixed chart options once. updatePowerCurve later replaces only the data and the left
     * axis maximum.
     */
    private void setupChart() {
        com.github.mikephil.charting.components.Description desc = new com.github.mikephil.charting.components.Description();
        desc.setText("");
        trendChart.setDescription(desc);
        trendChart.setTouchEnabled(true);
        trendChart.setClickable(true);
        trendChart.setScaleEnabled(false);
        trendChart.setPinchZoom(false);
        trendChart.setDrawGridBackground(false);
        trendChart.getLegend().setEnabled(false);
        trendChart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));
        trendChart.setNoDataTextColor(getResources().getColor(R.color.text_dark));

        trendChart.setDrawBarShadow(false);
        trendChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE
        });
        trendChart.getAxisRight().setEnabled(false);
        YAxis axisLeft = trendChart.getAxisLeft();
        // Forcing six labels spreads them evenly from 0 to the current maximum, e.g. 0, 20, 40,
        // 60, 80 and 100 at the default of 100.
        axisLeft.setLabelCount(6, true);
        axisLeft.setDrawGridLines(true);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setGridColor(getActivity().getResources().getColor(R.color.line_dark));
        axisLeft.setTextColor(getActivity().getResources().getColor(R.color.text_light));
        axisLeft.setAxisMinimum(0.0f);
        // buildPowerEntries raises this left-axis maximum when a reading exceeds it.
        axisLeft.setAxisMaximum(100.0f);
        XAxis xAxis = trendChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setGranularity(1f);
        // This fragment's getFormattedValue(float, axis) maps an entry index to a clock time.
        xAxis.setValueFormatter(this);
        // A full 180-byte curve gives entries at x 0 to 90, and this maximum keeps the last one
        // inside the axis.
        xAxis.setAxisMaximum(90.25f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(getActivity().getResources().getColor(R.color.line_dark));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.text_dark));
    }

    private void updatePowerCurve(byte[] data) {
        // The maximum is reset before the entries are built, so a peak from an earlier read no
        // longer stretches the axis. buildPowerEntries can only raise it again.
        trendChart.getAxisLeft().setAxisMaximum(100f);
        com.github.mikephil.charting.data.CombinedData lineData = new com.github.mikephil.charting.data.CombinedData();
        LineData lineDataSets = new LineData();

        LineDataSet dataSet = new LineDataSet(buildPowerEntries(data), null);

        dataSet.setCubicIntensity(0.2f);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setColor(getResources().getColor(R.color.home_power_curve_fill_color));
        dataSet.setLineWidth(1.8f);
        dataSet.setFillDrawable(ContextCompat.getDrawable(application, R.drawable.libpv_shape_power_curve_fade));
        dataSet.setDrawFilled(true);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setHighlightEnabled(false);
        dataSet.setValueTextSize(9.0f);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineDataSets.addDataSet(dataSet);
        lineData.setData(lineDataSets);
        trendChart.setData(lineData);
        // Animates along x over 500 ms; a y duration of 0 draws the values at full height straight
        // away.
        trendChart.animateXY(500, 0);
        trendChart.invalidate();
    }

    // One point every 12 minutes, starting at 05:00 of the device's day
    private ArrayList<Entry> buildPowerEntries(byte[] data) {
        // The start time is taken from the device's adjusted clock, not the phone's, so the slots
        // line up with the device's own day.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(deviceManager.getAdjustedCalendar().getTime());
        startCalendar.set(Calendar.HOUR_OF_DAY, 5);
        startCalendar.set(Calendar.MINUTE, 0);

        ArrayList<Entry> entries = new ArrayList<>();
        // Fixed zero point at 05:00, x 0, so the curve starts from the axis.
        entries.add(new Entry(0, 0));

        // Each 2-byte reading i sits in the slot at 05:00 plus 12·(i+1) minutes and becomes entry
        // x i+1.
        for (int i = 0; i < data.length / 2; i++) {
            startCalendar.add(Calendar.MINUTE, 12);

            // Slots at or after the device's current time are skipped. At device time 07:30, i = 0
            // to 11 give 05:12 to 07:24 and are kept, while i = 12 gives 07:36 and is dropped, so
            // the entries run from x 0 to 12.
            if (startCalendar.before(deviceManager.getAdjustedCalendar())) {
                // Caps the index at 90. A 180-byte buffer only reaches i = 89, so the cap matters
                // only for longer input.
                if (i < 91) {
                    byte[] powerData = new byte[2];
                    System.arraycopy(data, i * 2, powerData, 0, 2);
                    int value = ByteUtils.bytesToInt(powerData);
                    // A reading above 100 lifts the left axis maximum to the reading rounded up to
                    // tens, e.g. 347 gives 350; readings of 100 or less leave it unchanged.
                    if (value > 100 && trendChart != null) {
                        double power = Math.ceil(value / 10.0);
                        int yRight = (int) (power * 10);
                        if (yRight > trendChart.getAxisLeft().getAxisMaximum()) {
                            trendChart.getAxisLeft().setAxisMaximum((float) yRight);
                        }
                    }
                    entries.add(new Entry(i + 1, value));
                }
            }
        }
        return entries;
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad= " + isUserVisible());
        // loadData can be called before onCreateView has built the views; all the view fields
        // below would still be null then.
        if (rootView == null) {
            return;
        }

        lastSyncMinute = -1;

        if ("NO SN".equals(deviceManager.getPendingAddress()) || TextUtils.isEmpty(deviceManager.getPendingAddress())) {
            deviceSnText.setText("");
        } else {
            deviceSnText.setText("SN:" + deviceManager.getPendingAddress());
        }

        // Rebuilt on the application context, which lasts longer than the activity whose context
        // the first client used.
        modbusClient = new AES128ModbusClient(application);

        // Starts the loop at step 0 after 300 ms; the tag marks the refresh as busy until step 4
        // finishes. A start still queued from the visibility hint is dropped and steps of an
        // earlier round are ignored, so one loop runs.
        pollHandler.removeCallbacksAndMessages(null);
        pollStopped = false;
        pollRound++;
        pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, pollRound, 0), 300);
        // The spinner and the busy tag stay on until a curve step's onFinish clears them. The
        // first step 3 takes the curve branch because lastSyncMinute was reset above.
        swipeContainer.setRefreshing(true);
        swipeContainer.setTag(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag, "onResume isVisible=" + isUserVisible());
    }

    @Override
    public void onPause() {
        super.onPause();
        BuglyLog.e(tag, "onPause");
        // Forces step 1 to write the older total until step 0 sees valid bytes again after the
        // next start.
        totalPowerValid = false;
        // pollStopped is left as it is, so after a pause a pull to refresh on a connected device
        // does not restart the loop; the next loadData does. A read already in flight can still
        // post its next step with the current round, and the visibility check in handleMessage
        // then decides whether that step runs.
        pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A Handler built without a Looper uses the looper of the thread that creates the fragment.
     * Every step, and the callbacks' view updates, are posted back through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A step from an earlier round is dropped, so one poll loop runs.
            if (msg.arg1 != pollRound) {
                return;
            }
            // Captured so each callback posts its next step with the round that sent it. Steps
            // from an older round then fail the check above.
            final int round = msg.arg1;
            // While the fragment is hidden the chain ends here with no next step posted; only
            // loadData starts it again.
            if (!isUserVisible()) {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                return;
            }

            if (!deviceManager.getBluetooth().isConnected()) {
                deviceTimeText.setText("");
                deviceStatusText.setText("");
                pidStatusText.setText("");
                statusIcon.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
                // Marks the chain as ended so the refresh listener restarts it once the link is
                // back.
                pollStopped = true;
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            // Each case sends one read and posts the next case from that read's onFinish, so the
            // chain advances only when the client calls onFinish.
            switch (msg.what) {
                case 0://总发电量
                    byte[] readCommand = ModbusUtils.buildOperationReadFrame(getActivity(), "新总发电量");
                    modbusClient.sendCommand(readCommand, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            // The newer total is a 4-byte value; any other length leaves the text
                            // and totalPowerValid as they were.
                            if (buffer == null || buffer.length != 4) {
                                return;
                            }
                            // The first byte that is neither 0x00 nor 0xFF marks the value as
                            // valid and shows it. {00,00,12,34} is shown, {FF,FF,FF,FF} clears the
                            // flag, {FF,12,..} clears it and then sets it again, and four zero
                            // bytes leave the flag unchanged.
                            for (int i = 0; i < buffer.length; i++) {
                                if (buffer[i] != (byte) 0x00) {
                                    if (((byte) 0xFF) != buffer[i]) {
                                        totalPowerValid = true;
                                        String powerString = ValueFormatter.formatValue(null, "新总发电量", buffer);
                                        totalGenerateText.setText(NumberFormatUtils.formatNumberString(powerString));
                                        return;
                                    }
                                    totalPowerValid = false;
                                }
                            }
                        }

                        @Override
                        public void onFailure(int control) {

                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(1, round, 0));
                        }
                    });
                    break;
                case 1://日发电量, 总发电量, 总有功功率，设备状态
                    // One read of 36 registers, 72 bytes, covers four fields that are sliced out
                    // below at fixed byte offsets.
                    byte[] readAllCommand = ModbusUtils.buildOperationReadFrameWithLength(getActivity(), "日发电量", 36);
                    modbusClient.sendCommand(readAllCommand, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 72) {
                                return;
                            }

                            byte[] todayData = new byte[2];//日发电量 0开始 2字节
                            byte[] totalData = new byte[4];//总发电量 2开始 4字节
                            byte[] powerData = new byte[4];//总有功功率 56开始 4字节
                            byte[] stateData = new byte[2];//设备状态 70开始 2字节

                            System.arraycopy(buffer, 0, todayData, 0, 2);
                            System.arraycopy(buffer, 2, totalData, 0, 4);
                            System.arraycopy(buffer, 56, powerData, 0, 4);
                            System.arraycopy(buffer, 70, stateData, 0, 2);

                            //日发电量
                            String todayString = ValueFormatter.formatValue(null, "日发电量", todayData);
                            todayGenerateText.setText(NumberFormatUtils.formatNumberString(todayString));

                            // The older total shows only when step 0 did not produce a valid newer
                            // total in this or an earlier cycle.
                            if (!totalPowerValid) {
                                String totalString = ValueFormatter.formatValue(null, "总发电量", totalData);
                                totalGenerateText.setText(NumberFormatUtils.formatNumberString(totalString));
                            }
                            //总有功功率
                            String powerString = ValueFormatter.formatValue(null, "总有功功率", powerData);
                            powerText.setText(NumberFormatUtils.formatNumberString(powerString));
                            updateDeviceStatus(stateData);
                        }

                        @Override
                        public void onFailure(int control) {

                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(2, round, 0));
                        }
                    });
                    break;
                case 2://PID
                    byte[] pidCommand = ModbusUtils.buildOperationReadFrame(getActivity(), "PID状态");
                    modbusClient.sendCommand(pidCommand, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 2) {
                                return;
                            }

                            int key = ByteUtils.bytesToInt(buffer);
                            SelectOption option = ModbusUtils.findSelectOption(getActivity(), "PID状态", key);
                            // An option value of 8 enables the PID text so a tap can start
                            // findPidFault; any other option, or an unknown key, leaves it
                            // disabled or blank.
                            if (option != null) {
                                if (option.getValue() == 8) {
                                    pidStatusText.setEnabled(true);
                                } else {
                                    pidStatusText.setEnabled(false);
                                }
                                pidStatusText.setText("" + option.getName());
                            } else {
                                pidStatusText.setText("");
                            }
                        }

                        @Override
                        public void onFailure(int control) {

                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(3, round, 0));
                        }
                    });
                    break;
                case 3://设备时间
                    // Nine registers, 18 bytes, read from the "年" register onward. The reply is
                    // parsed as BCD date and time.
                    byte[] timeCommand = ModbusUtils.buildOperationReadFrameWithLength(getActivity(), "年", 9);
                    modbusClient.sendCommand(timeCommand, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            BuglyLog.e(tag, "readDeviceTime=" + ByteUtils.bytesToInt(buffer));
                            if (buffer == null || buffer.length != 9 * 2) {
                                return;
                            }
                            Calendar calendar = DateUtil.parseBcdDateTime(buffer);
                            //更新设备时间
                            deviceManager.setServerTime(calendar);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            deviceTimeText.setText(dateFormat.format(calendar.getTime()));
                        }

                        @Override
                        public void onFailure(int control) {

                        }

                        @Override
                        public void onFinish() {
                            int minute = deviceManager.getAdjustedCalendar().get(Calendar.MINUTE);

                            // The && binds tighter than ||, so the curve is read when
                            // lastSyncMinute is negative, or when the minute is a multiple of 12
                            // that differs from the last synced one. With lastSyncMinute at 24 and
                            // the minute at 36, the curve is read, and once step 4 stores 36,
                            // later passes in minute 36 skip it. A failed curve read leaves
                            // lastSyncMinute unchanged, so it is tried again while the minute
                            // still matches.
                            if ((minute % 12 == 0) && (minute != lastSyncMinute) || (lastSyncMinute < 0)) {
                                pollHandler.sendMessage(pollHandler.obtainMessage(4, round, 0));
                            } else {
                                // Without a curve read, the next cycle starts at step 0 after 2000
                                // ms.
                                pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, round, 0), 2000);
                            }
                        }
                    });
                    break;
                case 4://发电曲线
                    // Also covers curve reads started by a 12-minute boundary, so a pull to
                    // refresh is ignored while the curve loads.
                    swipeContainer.setRefreshing(true);
                    swipeContainer.setTag(true);

                    // 90 registers, 180 bytes: one 2-byte reading per 12-minute slot, as
                    // buildPowerEntries expects.
                    byte[] curveCommand = ModbusUtils.buildOperationReadFrameWithLength(getActivity(), "复用地址", 90);

                    modbusClient.sendCommand(curveCommand, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 180) {
                                return;
                            }

                            // Stored only after a reply of the right length, so a bad read is
                            // repeated on the next cycle in the same minute.
                            lastSyncMinute = deviceManager.getAdjustedCalendar().get(Calendar.MINUTE);

                            updatePowerCurve(buffer);
                        }

                        @Override
                        public void onFailure(int control) {
                        }

                        @Override
                        public void onFinish() {
                            // The tag is cleared only together with the spinner, so both return to
                            // idle at the same time.
                            if (swipeContainer != null && swipeContainer.isRefreshing()) {
                                swipeContainer.setRefreshing(false);
                                swipeContainer.setTag(false);
                            }
                            //数据更新完毕 开启下次轮询
                            pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, round, 0), 2000);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Maps the 2-byte status to an option, shows its name, and shows the alarm or fault icon for
     * the two values marked below. Tapping that icon opens OnlineFaultActivity. Any other value,
     * or an unknown key, hides the icon.
     */
    private void updateDeviceStatus(byte[] data) {
        int key = ByteUtils.bytesToInt(data);
        SelectOption option = ModbusUtils.findSelectOption(getActivity(), "设备工作状态", key);

        if (option != null) {
            deviceStatusText.setText("" + option.getName());

            if (option.getValue() == 0x5500) {
                //告警
                statusIcon.setImageResource(R.mipmap.libpv_icon_alarm);
                statusIcon.setVisibility(View.VISIBLE);
            } else if (option.getValue() == 0x9100) {
                //故障
                statusIcon.setImageResource(R.mipmap.libpv_icon_fault);
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.GONE);
            }

        } else {
            deviceStatusText.setText("");
            statusIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.MINUTE, (int) value * 12);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(calendar.getTime());
    }
}
