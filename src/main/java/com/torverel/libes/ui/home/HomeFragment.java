/*
 * Shows live readings from an energy-storage device over a Bluetooth Modbus link: active power,
 * today's charge and discharge, work status and device time, plus a chart of the day's charge and
 * discharge power curves. pollHandler runs a loop of steps 0 to 5. Each step sends one read
 * through the AES128ModbusClient and posts the next step from the callback's onFinish. Step 1
 * either goes on to the four curve reads (steps 2–5) or waits 2 s and returns to step 0, and step
 * 5 redraws the chart and also waits 2 s before step 0. loadData starts a new round, and
 * pollRound, carried in each message, drops steps of older rounds so only the newest chain
 * advances; when hidden or disconnected the loop stops and sets pollStopped, so a pull restarts
 * it, while a pull on a running loop only forces the curves to be reread. The spinner and the
 * layout's Boolean tag mark a load in progress, and OnlineFaultClickListener checks the spinner.
 */
package com.torverel.libes.ui.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ValueFormatter;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as the x-axis label formatter too: setupChart registers this object, so getFormattedValue
 * turns each chart index into a time of day.
 */
public class HomeFragment extends BaseFragment implements IAxisValueFormatter {

    private View rootView;
    private TextView activePowerText;
    private TextView todayChargeText;
    private TextView todayDischargeText;
    private CombinedChart trendChart;
    private TextView deviceTimeText;
    private TextView deviceStatusText;
    private TextView deviceSnText;
    private ImageView alarmIcon;

    private AES128ModbusClient modbusClient;
    private BaseApp device;

    /**
     * Charge power curve for the device day, filled in two halves: step 2 writes bytes 0–119 and
     * step 3 writes bytes 120–239. buildEntries reads it as 120 two-byte points, one per 12-minute
     * slot, and 120 × 12 = 1440 minutes covers a whole day.
     */
    private byte[] chargeCurveBuffer = new byte[120 * 2];
    /**
     * Discharge curve in the same layout, filled by steps 4 and 5.
     */
    private byte[] dischargeCurveBuffer = new byte[120 * 2];

    /**
     * Package-private because OnlineFaultClickListener checks its spinner. Its tag holds a Boolean
     * that loadData and a pull set to true and that is set to false when the spinner is stopped;
     * onRefresh uses it to ignore a second pull.
     */
    VerticalSwipeRefreshLayout refreshLayout;

    /**
     * Device-clock minute of the last complete curve read, set only in step 5; -1 makes the next
     * step 1 read the curves at once. Example: a read at 10:24 stores 24, so later polls in minute
     * 24 skip the curves, and the next read comes at minute 36.
     */
    private int lastMinute = -1;

    /**
     * Round number carried in arg1 of each poll step. Steps of an earlier round are dropped.
     */
    private int pollRound;

    /**
     * Set when the poll loop stopped while hidden or disconnected; a pull then starts it again.
     */
    private boolean pollStopped = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = HomeFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // bindViews has to run first, since setupDevice and setupListeners use the views it looks
        // up.
        rootView = inflater.inflate(R.layout.libes_fragment_home, container, false);
        bindViews();
        setupDevice();
        setupListeners();
        return rootView;
    }

    private void bindViews() {
        alarmIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        activePowerText = (TextView) rootView.findViewById(R.id.libes_tv_active_power);
        todayChargeText = (TextView) rootView.findViewById(R.id.libes_tv_today_charge);
        todayDischargeText = (TextView) rootView.findViewById(R.id.libes_tv_today_discharge);
        trendChart = (CombinedChart) rootView.findViewById(R.id.chart_trend);
        deviceTimeText = (TextView) rootView.findViewById(R.id.tv_device_time);
        deviceStatusText = (TextView) rootView.findViewById(R.id.tv_device_status);
        deviceSnText = (TextView) rootView.findViewById(R.id.tv_device_sn);
        refreshLayout = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
    }

    private void setupDevice() {
        refreshLayout.setColorSchemeResources(R.color.swipe_color);
        device = BaseApp.getInstance();
        // loadData later replaces this client with one built on the application context.
        modbusClient = new AES128ModbusClient(getActivity());
        deviceSnText.setText("SN:" + device.getPendingAddress());
        setupChart();
    }

    private void setupListeners() {
        alarmIcon.setOnClickListener(new OnlineFaultClickListener(this));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no link, a pull stops its spinner at once and leaves the busy flag false.
                if (!device.getBluetooth().isConnected()) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setTag(false);
                    showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                    return;
                }
                // True while a load or an earlier pull has not finished, so repeated pulls
                // collapse into one.
                if ((boolean) refreshLayout.getTag()) {
                    return;
                }
                refreshLayout.setTag(true);
                // A running loop reads the curves when its next step 1 finishes, and step 5 then
                // stops the spinner. A stopped loop starts a new round at step 0.
                lastMinute = -1;
                if (pollStopped) {
                    pollStopped = false;
                    pollRound++;
                    pollHandler.sendMessage(pollHandler.obtainMessage(0, pollRound, 0));
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A step from an earlier round is dropped, so one poll loop runs.
            if (msg.arg1 != pollRound) {
                return;
            }
            // Kept final so the anonymous callbacks post their next step with this round; once
            // loadData raises pollRound, those later posts fail the round check and the old chain
            // ends.
            final int round = msg.arg1;
            // Hidden: stop without posting and mark the loop stopped, so a pull can restart it.
            if (!isUserVisible()) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setTag(false);
                pollStopped = true;
                return;
            }
            // Disconnected: clear the status and stop the loop. Nothing is posted, so a new
            // loadData or a pull is needed to resume.
            if (!device.getBluetooth().isConnected()) {
                deviceStatusText.setText("");
                alarmIcon.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                refreshLayout.setTag(false);
                pollStopped = true;
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            // 0:实时数据 1:设备时间 2-5:充放电功率曲线，依次轮询
            int i = msg.what;
            switch (i) {
                case 0: {
                    // Reads 25 registers from the active power key; at two bytes per Modbus
                    // register the reply is 50 bytes.
                    byte[] frame = ModbusUtils.buildOperationReadFrameWithLength(getActivity(),
                            "储能/有功功率", 25);
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }

                        @Override
                        public void onSuccess(byte[] buffer) {
                            // A reply of any other size leaves the previous texts on screen.
                            if (null == buffer || buffer.length != 50) return;

                            byte[] activePowerBytes = new byte[4];
                            byte[] todayChargeBytes = new byte[4];
                            byte[] todayDischargeBytes = new byte[4];
                            byte[] deviceStatusBytes = new byte[4];
                            // Byte offsets 0, 30, 34 and 46 are registers 0, 15, 17 and 23 of the
                            // block, and each value takes four bytes (two registers).
                            System.arraycopy(buffer, 0, activePowerBytes, 0, activePowerBytes.length);
                            System.arraycopy(buffer, 30, todayChargeBytes, 0, todayChargeBytes.length);
                            System.arraycopy(buffer, 34, todayDischargeBytes, 0, todayDischargeBytes.length);
                            System.arraycopy(buffer, 46, deviceStatusBytes, 0, deviceStatusBytes.length);

                            // Appending an empty string turns whatever formatValue returns into
                            // text.
                            activePowerText.setText(ValueFormatter.formatValue(null, "储能/有功功率", activePowerBytes) + "");
                            todayChargeText.setText(ValueFormatter.formatValue(null, "储能/今日充电", todayChargeBytes) + "");
                            todayDischargeText.setText(ValueFormatter.formatValue(null, "储能/今日放电", todayDischargeBytes) + "");

                            showDeviceStatus(deviceStatusBytes);
                        }

                        @Override
                        public void onFinish() {
                            // Posted from onFinish rather than onSuccess, so the next step does
                            // not depend on the reply passing the size check.
                            pollHandler.sendMessage(pollHandler.obtainMessage(1, round, 0));
                        }
                    });
                    break;
                }
                case 1: {
                    // Six registers from the year key give the 12-byte reply that
                    // DateUtil.parseBcdDateTime turns into a Calendar.
                    byte[] frame = ModbusUtils.buildOperationReadFrameWithLength(getActivity(),
                            "储能/年", 6);
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }

                        @Override
                        public void onSuccess(byte[] buffer) {
                            BuglyLog.e(tag, "readDeviceTime=" + ByteUtils.bytesToInt(buffer));
                            if (buffer == null || buffer.length != 12) return;
                            Calendar calendar = DateUtil.parseBcdDateTime(buffer);
                            // The device time is stored on the app object; onFinish and
                            // buildEntries take time from it through getAdjustedCalendar.
                            device.setServerTime(calendar);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            deviceTimeText.setText(sdf.format(calendar.getTime()));
                        }

                        @Override
                        public void onFinish() {
                            Calendar calendar = device.getAdjustedCalendar();
                            int minute = calendar.get(Calendar.MINUTE);
                            /* 12分钟更新一次曲线数据 */
                            if ((minute % 12 == 0 && minute != lastMinute) || lastMinute < 0) {
                                pollHandler.sendMessage(pollHandler.obtainMessage(2, round, 0));
                            } else {
                                // No curve read is due, so step 0 starts again after 2 s and steps
                                // 2–5 are skipped.
                                pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, round, 0), 2000);
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    byte[] frame = ModbusUtils.buildOperationReadFrame(getActivity(),
                        "储能/充电功率曲线1");
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }
                        @Override
                        public void onSuccess(byte[] buffer) {
                            // Each half is 120 bytes: 60 two-byte points, or 12 hours of 12-minute
                            // slots.
                            if (buffer == null || buffer.length != 120) {
                                return;
                            }
                            // Both halves are cleared first, so if step 3 then fails, the
                            // 12:00–24:00 half plots as zeros instead of older values.
                            for (int i = 0; i < chargeCurveBuffer.length; i++) {
                                chargeCurveBuffer[i] = 0;
                            }
                            System.arraycopy(buffer, 0, chargeCurveBuffer, 0, 120);
                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(3, round, 0));
                        }
                    });
                    break;
                }
                case 3: {
                    byte[] frame = ModbusUtils.buildOperationReadFrame(getActivity(),
                            "储能/充电功率曲线2");
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 120) {
                                return;
                            }
                            // The second half, slots 60–119, goes in at byte offset 120.
                            System.arraycopy(buffer, 0, chargeCurveBuffer, 120, 120);
                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(4, round, 0));
                        }
                    });
                    break;
                }
                case 4: {
                    byte[] frame = ModbusUtils.buildOperationReadFrame(getActivity(),
                            "储能/放电功率曲线1");
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 120) {
                                return;
                            }
                            for (int i = 0; i < dischargeCurveBuffer.length; i++) {
                                dischargeCurveBuffer[i] = 0;
                            }
                            System.arraycopy(buffer, 0, dischargeCurveBuffer, 0, 120);
                        }

                        @Override
                        public void onFinish() {
                            pollHandler.sendMessage(pollHandler.obtainMessage(5, round, 0));
                        }
                    });
                    break;
                }
                case 5: {
                    byte[] frame = ModbusUtils.buildOperationReadFrame(getActivity(),
                            "储能/放电功率曲线2");
                    modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onFailure(int code) {
                        }
                        @Override
                        public void onSuccess(byte[] buffer) {
                            if (buffer == null || buffer.length != 120) {
                                return;
                            }
                            // Set only when the last half arrives, so after a failed step 5
                            // lastMinute keeps its old value and step 1 may try again.
                            lastMinute = BaseApp.getInstance().getAdjustedCalendar().get(Calendar.MINUTE);
                            System.arraycopy(buffer, 0, dischargeCurveBuffer, 120, 120);
                            // The chart is redrawn only here, after steps 2 to 5, from whatever
                            // the two buffers hold.
                            refreshChartData();
                        }
                        @Override
                        public void onFinish() {
                            // Clears the spinner and the busy flag after the curve pass, whether
                            // or not the reply was good. A pull sets lastMinute to -1, so its pass
                            // normally reaches here.
                            if (null != refreshLayout && refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setTag(false);
                            }
                            // Starts the loop again at step 0 after 2 s.
                            pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, round, 0), 2000);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void setupChart() {

        Description desc = new Description();
        desc.setText("");
        trendChart.setDescription(desc);
        trendChart.setTouchEnabled(true);
        trendChart.setClickable(true);
        trendChart.setScaleEnabled(false);
        trendChart.setPinchZoom(false);
        trendChart.setDrawGridBackground(false);
        //图例
        trendChart.getLegend().setEnabled(false);
        //没有数据
        trendChart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));
        trendChart.setNoDataTextColor(getResources().getColor(R.color.text_dark));
        trendChart.setDrawBarShadow(false);
        // Only the line layer is drawn; refreshChartData supplies LineData alone.
        trendChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.LINE });
        /* 隐藏右轴  */
        trendChart.getAxisRight().setEnabled(false);
        /* Y轴  */
        YAxis yAxis = trendChart.getAxisLeft();
        yAxis.setLabelCount(6, true);
        yAxis.setDrawGridLines(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setGridColor(getActivity().getResources().getColor(R.color.line_dark));
        yAxis.setTextColor(getActivity().getResources().getColor(R.color.text_light));
        // The left axis starts as 0 to 100; buildEntries may raise the top for larger values.
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        /* x轴  */
        XAxis xAxis = trendChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(this);
        // 10 × 12 + 0.25 = 120.25 covers slot indices 0–119 and the midnight end of the day. With
        // five forced labels from 0, they fall at 0, 30.06, 60.13, 90.19 and 120.25, which
        // getFormattedValue truncates to 0, 30, 60, 90 and 120 and shows as 00:00, 06:00, 12:00,
        // 18:00 and 00:00.
        xAxis.setAxisMaximum(10F * 12.0F + 0.25F);
        xAxis.setLabelCount(5, true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(getActivity().getResources().getColor(R.color.line_dark));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.text_dark));
    }

    private void refreshChartData() {
        CombinedData data = new CombinedData();
        // Resets the axis top to 100 before building entries, so a peak from an earlier read does
        // not keep it raised; buildEntries raises it again only for the values now in the buffers.
        trendChart.getAxisLeft().setAxisMaximum(100f);

        // No label is given; the legend is disabled in setupChart.
        LineDataSet chargeSet = new LineDataSet(buildEntries(chargeCurveBuffer), null);
        chargeSet.setCubicIntensity(0.2f);
        chargeSet.setDrawCircles(false);
        chargeSet.setDrawValues(false);
        chargeSet.setColor(getResources().getColor(R.color.home_power_curve_fill_color));
        chargeSet.setLineWidth(1.8f);
        chargeSet.setDrawHorizontalHighlightIndicator(false);
        chargeSet.setHighlightEnabled(false);
        chargeSet.setValueTextSize(9f);
        chargeSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineDataSet dischargeSet = new LineDataSet(buildEntries(dischargeCurveBuffer), null);
        dischargeSet.setCubicIntensity(0.2f);
        dischargeSet.setDrawCircles(false);
        dischargeSet.setDrawValues(false);
        dischargeSet.setColor(getResources().getColor(R.color.brand_color));
        dischargeSet.setLineWidth(1.8f);
        dischargeSet.setDrawHorizontalHighlightIndicator(false);
        dischargeSet.setHighlightEnabled(false);
        dischargeSet.setValueTextSize(9f);
        dischargeSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData dataSets = new LineData();
        dataSets.addDataSet(chargeSet);
        dataSets.addDataSet(dischargeSet);
        data.setData(dataSets);
        trendChart.setData(data);
        // Animates along x only, over 500 ms; the y duration is 0.
        trendChart.animateXY(500, 0);
        trendChart.invalidate();
    }

    /**
     * 功率值每12分钟一个点，最多取121个点
     * 只显示设备当前时间之前的数据
     * 如当前时间为12:23，则不显示12点23分后的数据
     */
    private ArrayList<Entry> buildEntries(byte[] curveBuffer) {
        // Starts at 00:00 of the device's date; each slot then adds 12 minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(device.getAdjustedCalendar().getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        ArrayList<Entry> values = new ArrayList<>();
        for (int index = 0; index < curveBuffer.length / 2; index++) {
            // Only slots before the device's current time are plotted. Example at 12:23: slot 61
            // is 61 × 12 = 732 minutes = 12:12 and is kept, but slot 62 at 12:24 is not, so
            // entries run from index 0 to 61.
            if (calendar.before(device.getAdjustedCalendar())) {
                if (index < 121) {
                    byte[] bytes = new byte[2];
                    System.arraycopy(curveBuffer, index * 2, bytes, 0, 2);
                    // Each point is two bytes of the buffer, converted by ByteUtils.bytesToInt.
                    int value = ByteUtils.bytesToInt(bytes);
                    // Values above 100 are rounded up to a multiple of 10 and raise the left
                    // axis top when higher. Example: 123 gives ceil(12.3) × 10 = 130.
                    if (value > 100 && trendChart != null) {
                        int maxValue = (int) Math.ceil(value / 10.0) * 10;
                        if (maxValue > trendChart.getAxisLeft().getAxisMaximum()) {
                            trendChart.getAxisLeft().setAxisMaximum((float) maxValue);
                        }
                    }
                    // The x value is the slot index, which getFormattedValue maps back to index ×
                    // 12 minutes.
                    values.add(new Entry(index, value));
                }
            }
            calendar.add(Calendar.MINUTE, 12);
        }
        return values;
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad= " + isUserVisible());
        // Called before onCreateView has built the views, so there is nothing to update yet.
        if (null == rootView) {
            return;
        }
        lastMinute = -1;
        if (!TextUtils.isEmpty(device.getPendingAddress())) {
            deviceSnText.setText("SN:" + device.getPendingAddress());
        } else {
            deviceSnText.setText("");
        }
        // Each load gets a new client built on the application context.
        modbusClient = new AES128ModbusClient(BaseApp.getApplication());
        // Steps of an earlier round are ignored and a start still waiting (onResume and the
        // visibility hint both load) is replaced, so that one poll loop runs on the client.
        pollRound++;
        pollStopped = false;
        // Only a waiting step 0 is removed here; queued steps 1–5 of the old round are dropped by
        // the round check in handleMessage.
        pollHandler.removeMessages(0);
        pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0, pollRound, 0), 300);
        // The spinner and the busy flag stay on until step 5 finishes.
        refreshLayout.setRefreshing(true);
        refreshLayout.setTag(true);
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
        // Drops every queued step; a later loadData starts a fresh round.
        pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Maps the four status bytes, through the option list of the device status key, to a display
     * name.
     */
    private void showDeviceStatus(byte[] valueBytes) {
        int value = ByteUtils.bytesToInt(valueBytes);
        SelectOption selectOption = ModbusUtils.findSelectOption(getActivity(),
                "储能/设备工作状态", value);
        if (null != selectOption) {
            deviceStatusText.setText(selectOption.getName() + "");
            // Only the option with value 402 shows the alarm icon, and tapping that icon opens the
            // fault screen.
            if (selectOption.getValue() == 402) {
                alarmIcon.setImageResource(R.mipmap.libes_icon_alarm);
                alarmIcon.setVisibility(View.VISIBLE);
            } else {
                alarmIcon.setVisibility(View.GONE);
            }
        } else {
            deviceStatusText.setText("");
            alarmIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public String getFormattedValue(float index, AxisBase axis) {
        final int interval = 12;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.MINUTE, (int) index * interval);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(calendar.getTime());
    }
}
