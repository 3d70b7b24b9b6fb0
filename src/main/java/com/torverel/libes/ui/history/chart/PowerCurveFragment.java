/*
 * Shows one day of two power series as a two-line chart and as a table of 12-minute rows, and lets
 * the user move through a list of day records. Records enter through the public setRecords, which
 * stores the paired lists and an index and then refreshes the chart via drawCurves, the table
 * adapter and updateNavigationButtons. onViewCreated asks an OnLoadListener to load when no
 * records are held. Clicks on the date text and the arrow buttons go through onClick, which wraps
 * them in a PowerCurveClickClosure for FastClickFilterAspect before handleClick runs. Both lists
 * are read at the same index, so they are paired position by position.
 */
package com.torverel.libes.ui.history.chart;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libes.R;
import com.torverel.libes.powercurve.PowerCurveItemAdapter;
import com.torverel.libes.bean.ParamInfo;
import com.torverel.libes.widget.XYMarkerView;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PowerCurveFragment extends BaseFragment implements View.OnClickListener, IAxisValueFormatter {
    private View rootView;
    private TextView dateText;
    private LineChart chart;
    private View timeView;
    private View lastButton;
    private View nextButton;
    private TextView powerValueText;
    private TextView utilizationText;
    private RecyclerView recyclerView;
    private PowerCurveItemAdapter adapter;
    private Application application;
    /**
     * Created on the first date-text click and reused afterwards; its selection callback passes
     * the chosen position to setRecords.
     */
    private OptionsPickerView pickerView;
    private OnLoadListener listener;
    /**
     * Position read from both record lists; meaningful only while both lists are held.
     */
    private int currentIndex = 0; // 当前index

    /**
     * Parallel lists read at the same index. The primary list drives the first chart line, the
     * table labels, the picker items and the date text, and the secondary list drives the second
     * line and the table descriptions. Both are null until setRecords accepts data, and again
     * after it rejects data.
     */
    ArrayList<RecordBean> secondaryRecords;
    ArrayList<RecordBean> primaryRecords;

    public void setListener(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = PowerCurveFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libes_fragment_power_curve, container, false);
        // initViews must run first, because the later init steps use the views it looks up.
        initViews();
        initData();
        bindListeners();
        initChart();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Data is requested only when no records are held. If both lists are already held from an
        // earlier setRecords call, the new views are filled from them at currentIndex. With only
        // one list held, neither branch runs.
        if (primaryRecords == null && secondaryRecords == null && listener != null) {
            listener.load();
        } else if (primaryRecords != null && secondaryRecords != null) {
            setRecords(primaryRecords, secondaryRecords, currentIndex);
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * 初始化ui
     */
    private void initViews() {
        dateText = (TextView) rootView.findViewById(R.id.tv_select_date);
        chart = (LineChart) rootView.findViewById(R.id.chart_trend);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_generate);

        timeView = rootView.findViewById(R.id.ll_time_view);
        lastButton = rootView.findViewById(R.id.iv_last);
        nextButton = rootView.findViewById(R.id.iv_next);

        powerValueText = (TextView) rootView.findViewById(R.id.tv_power_value);
        utilizationText = (TextView) rootView.findViewById(R.id.tv_utilization);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        powerValueText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_CHARGING) + "(kW)"); // 充电
        utilizationText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_DISCHARGING) + "(kW)"); // 放电
        adapter = new PowerCurveItemAdapter(getActivity());
        application = BaseApp.getApplication();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Today's date is shown until setRecords replaces it with the selected record's picker
        // text.
        dateText.setText(DateUtil.formatDate(new Date(), "yyyy-MM-dd"));
    }

    /**
     * 绑定事件监听器
     */
    private void bindListeners() {
        dateText.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // 点击交由切面处理后再执行handleClick
        PowerCurveClickClosure closure = new PowerCurveClickClosure(new Object[]{this, view, Factory.makeJP
                (onClickJoinPoint, this, this, view)});
        // The closure carries this fragment, the view and a join point built from
        // onClickJoinPoint, so handleClick runs only when the aspect calls the closure's run
        // method.
        FastClickFilterAspect.getInstance().filterFastClick(closure.linkClosureAndJoinPoint(69648));
    }

    /**
     * Static so the closure can call it with the fragment passed in explicitly; it dispatches on
     * the clicked view's id, and joinPoint is not read here.
     */
    static final void handleClick(PowerCurveFragment fragment, View view, JoinPoint joinPoint) {
        if (view.getId() == fragment.dateText.getId()) {
            // The picker is built once and later clicks reuse it.
            if (fragment.pickerView == null) {
                fragment.pickerView = PickerUtils.createOptionsPicker(fragment.getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // A position out of range for either list is not drawn; setRecords clears
                        // the records instead.
                        fragment.setRecords(fragment.primaryRecords, fragment.secondaryRecords, options1);
                    }
                });
            }
            // Without both lists the picker is not shown, since there is nothing to choose from.
            if (fragment.primaryRecords != null && fragment.secondaryRecords != null) {
                fragment.pickerView.setPicker(fragment.primaryRecords);
                fragment.pickerView.setSelectOptions(fragment.currentIndex);
                fragment.pickerView.show();
            }
        } else if (view.getId() == fragment.lastButton.getId()) {
            if (fragment.primaryRecords != null && fragment.secondaryRecords != null) {
                fragment.currentIndex = (fragment.currentIndex - 1) % fragment.primaryRecords.size();
                fragment.setRecords(fragment.primaryRecords, fragment.secondaryRecords, fragment.currentIndex);
            }
        } else if (view.getId() == fragment.nextButton.getId()) {
            if (fragment.primaryRecords != null && fragment.secondaryRecords != null) {
                // Steps forward and wraps with the modulo: with 3 records, index 1 becomes 2 and
                // index 2 becomes 0. At the last index, though, updateNavigationButtons has
                // already hidden this button.
                fragment.currentIndex = (fragment.currentIndex + 1) % fragment.primaryRecords.size();
                fragment.setRecords(fragment.primaryRecords, fragment.secondaryRecords, fragment.currentIndex);
            }
        }
    }

    /**
     * 更新滑动按钮状态
     */
    private void updateNavigationButtons() {
        // With no records or a single one there is nowhere to move, so both arrows are hidden.
        if (primaryRecords == null || primaryRecords.size() <= 1) {
            nextButton.setVisibility(View.INVISIBLE);
            lastButton.setVisibility(View.INVISIBLE);
            return;
        }
        int currentItem = currentIndex;
        // The arrow pointing past either end is hidden. With 4 records, index 3 shows only last,
        // index 0 shows only next, and indexes 1 and 2 show both.
        if (currentItem == primaryRecords.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            lastButton.setVisibility(View.VISIBLE);
        } else if (currentItem == 0) {
            nextButton.setVisibility(View.VISIBLE);
            lastButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            lastButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化折线图
     */
    private void initChart() {
        // An empty description suppresses the chart's corner text.
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        // Touch stays on so points can be highlighted for the marker set in drawCurves, while
        // dragging and scaling are off so the whole day always fits in view.
        chart.setTouchEnabled(true);
        chart.setClickable(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        chart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));//无数据
        chart.setNoDataTextColor(getResources().getColor(R.color.text_dark));

        XAxis x = chart.getXAxis();
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        x.setGridColor(getResources().getColor(R.color.line_dark));
        x.setTextColor(getResources().getColor(R.color.text_dark));
        // Axis labels come from getFormattedValue, which turns an entry position back into a time
        // of day.
        x.setValueFormatter(this);
        x.setLabelCount(5, true); // 固定5个标签

        YAxis y = chart.getAxisLeft();
        y.setLabelCount(6, false); // 最多6个标签
        y.setDrawGridLines(true);
        y.setGridColor(getResources().getColor(R.color.line_dark));
        y.setAxisLineColor(getResources().getColor(R.color.text_dark));
        y.setTextColor(getResources().getColor(R.color.text_dark));
        // The left axis starts at 0 whatever the data range.
        y.setAxisMinValue(0f);

        // Only the left axis is shown, and no legend.
        YAxis yRight = chart.getAxisRight();
        yRight.setEnabled(false);

        chart.getLegend().setEnabled(false);
    }

    /**
     * 构建列表数据
     */
    private ArrayList<ParamInfo> buildTableItems(RecordBean primaryRecord, RecordBean secondaryRecord) {
        ArrayList<ParamInfo> data = new ArrayList<>();
        // Rows start at 00:00 on the primary record's day. Only hours and minutes are reset, which
        // is all that the HH:mm format prints.
        Calendar cal = Calendar.getInstance();
        cal.setTime(primaryRecord.getTime().getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        // At most 120 rows of 12 minutes each, which covers 1440 minutes, or one day. Row i reads
        // i × 12 minutes after midnight, so row 5 reads 01:00. The secondary record is read at the
        // same positions as the primary.
        int total = primaryRecord.getDatas().size() <= 120 ? primaryRecord.getDatas().size() : 120;
        for (int i = 0; i < total; i++) {
            ParamInfo data1 = new ParamInfo();
            data1.setCode(new SimpleDateFormat("HH:mm").format(cal.getTime()));

            float value0 = 0, value1 = 0;
            try {
                // Shown value is raw × rated power / 100. For example, raw 250 with rated power 1
                // gives 2.5. A value that fails to parse stays 0; the other value is still kept.
                value0 = NumberConverter.divide(Integer.parseInt(primaryRecord.getDatas().get(i)) * BaseApp.getInstance().getRatedPower(), 100f);
            } catch (NumberFormatException e) {
            }
            try {
                value1 = NumberConverter.divide(Integer.parseInt(secondaryRecord.getDatas().get(i)) * BaseApp.getInstance().getRatedPower(), 100f);
            } catch (NumberFormatException e) {
            }
            // The primary value goes into the label and the secondary value into the description.
            data1.setLabel(String.valueOf(value0));
            data1.setDescription(String.valueOf(value1));
            // The clock advances only after the row's time is formatted, so the first row reads
            // 00:00.
            cal.add(Calendar.MINUTE, 12);
            data.add(data1);
        }

        return data;
    }

    /**
     * 构建折线图数据
     */
    private ArrayList<Entry> buildEntries(RecordBean record) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(record.getTime().getTime());
        // The record's date is kept but set to 00:00, the same start the table and the axis labels
        // use.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        ArrayList<Entry> values = new ArrayList<>();
        // Same 120-point cap as the table, so entry x runs from 0 to at most 119.
        int total = record.getDatas().size() <= 120 ? record.getDatas().size() : 120;
        for (int i = 0; i < total; i++) {
            // An unparsable entry is plotted as 0. The chart shows the raw parsed integer, without
            // the rated power and /100 used in the table.
            int value = 0;
            try {
                value = Integer.parseInt(record.getDatas().get(i));
            } catch (NumberFormatException e) {
            }
            // x is the position, not a time; getFormattedValue converts it back into a clock time.
            Entry valsComp = new Entry(i, value);
            // The time is formatted before cal advances, so entry i carries the time i × 12
            // minutes after midnight together with its raw value.
            valsComp.setData(sdf.format(cal.getTime()) + "\nP:" + value + "\r%");
            values.add(valsComp);
            cal.add(Calendar.MINUTE, 12);
        }

        return values;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Today at 00:00 serves only as a base, since only the time of day is printed. The axis
        // value is truncated to an int before multiplying by 12 minutes: 10 gives 02:00, 119 gives
        // 23:48, and 2.7 becomes 2, or 00:24.
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0);
        cal.add(Calendar.MINUTE, (int) value * 12);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(cal.getTime());
    }

    /**
     * 刷新曲线图
     */
    public void drawCurves(RecordBean primaryRecord, RecordBean secondaryRecord) {
        // The primary line is added first, in the power-curve fill color; the secondary line
        // follows in the brand color.
        ArrayList<Entry> values = buildEntries(primaryRecord);
        LineDataSet set1 = new LineDataSet(values, "DataSet 1");
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setHighLightColor(getResources().getColor(R.color.home_power_curve_fill_color));
        set1.setColor(getResources().getColor(R.color.home_power_curve_fill_color));
        set1.setLineWidth(1.8f);
        set1.setDrawHorizontalHighlightIndicator(false);
        LineData data = new LineData();
        data.addDataSet(set1);

        ArrayList<Entry> secondaryValues = buildEntries(secondaryRecord);
        LineDataSet set2 = new LineDataSet(secondaryValues, "DataSet 1");
        set2.setCubicIntensity(0.2f);
        set2.setDrawCircles(false);
        set2.setHighLightColor(getResources().getColor(R.color.brand_color));
        set2.setColor(getResources().getColor(R.color.brand_color));
        set2.setLineWidth(1.8f);
        set2.setDrawHorizontalHighlightIndicator(false);
        data.addDataSet(set2);

        data.setValueTextSize(9f);
        // Per-point values are hidden, so the text size above only matters if they are turned back
        // on.
        data.setDrawValues(false);

        // The marker is rebuilt on every draw with both entry lists, so it always holds the
        // current record pair.
        XYMarkerView mv = new XYMarkerView(getActivity(), chart, values, secondaryValues);
        chart.setMarker(mv);

        // setData replaces the previous lines. animateXY animates only along x, over 500 ms, and
        // invalidate forces the redraw.
        chart.setData(data);
        chart.animateXY(500, 0);
        chart.invalidate();
    }

    /**
     * 设置控制图表需要的参数
     */
    public void setRecords(List<RecordBean> primaryRecords, List<RecordBean> secondaryRecords, int index) {
        // Draws only when both lists are non-empty and index is valid for both. Otherwise the
        // stored records and the table are cleared.
        if (primaryRecords != null && primaryRecords.size() > 0 && secondaryRecords != null && secondaryRecords.size() > 0
                && index < primaryRecords.size() && index < secondaryRecords.size()) {
            currentIndex = index;
            // The lists are cast, not copied, so callers must pass ArrayList instances, and later
            // changes to those lists show through here.
            this.primaryRecords = (ArrayList<RecordBean>) primaryRecords;
            this.secondaryRecords = (ArrayList<RecordBean>) secondaryRecords;

            // The chart, the date text and the table are all refreshed from the record pair at
            // currentIndex.
            drawCurves(this.primaryRecords.get(currentIndex), this.secondaryRecords.get(currentIndex));
            dateText.setText(this.primaryRecords.get(currentIndex).getPickerViewText());
            adapter.setItems(buildTableItems(this.primaryRecords.get(currentIndex), this.secondaryRecords.get(currentIndex)));
        } else {
            // Dropping both lists makes later date, last and next clicks do nothing until valid
            // records arrive; currentIndex keeps its old value.
            this.primaryRecords = null;
            this.secondaryRecords = null;
            adapter.setItems(null);
        }
        // Runs on both paths, so the table and arrows always reflect the outcome.
        adapter.notifyDataSetChanged();
        updateNavigationButtons();
    }

    /**
     * Implemented by the host to supply records; load is called from onViewCreated only when no
     * records are held and a listener is set.
     */
    public interface OnLoadListener {
        void load();
    }

    /**
     * Built once in the static block below; onClick uses it to create a fresh join point for each
     * click.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        initJoinPoints();
    }

    /**
     * AspectJ初始化
     */
    private static void initJoinPoints() {
        // The factory and static part describe the execution of onClick, the join point the aspect
        // receives.
        Factory factory = new Factory("PowerCurveFragment.java", PowerCurveFragment.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.history.generate.PowerCurveFragment", "android.view.View", "view", "", "void"), 142);
    }

}
