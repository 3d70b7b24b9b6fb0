/*
 * Shows one record of generation data at a time as a bar chart and a list, in day, month or year
 * mode, and lets the user move between records. Data arrives through setRecords, which stores the
 * list and selected index, draws the chart from buildBarEntries, fills the adapter from
 * buildBarBeans and refreshes the arrows. Each click is wrapped in a GenerateBarClickClosure and
 * passed to FastClickFilterAspect, and handleClick then applies it to the shared type, index and
 * records fields. Mode changes reset the index and report the new type to the
 * OnPeriodChangeListener. onCreateView must run before setRecords, since it creates the views and
 * the adapter.
 */
package com.torverel.libpv.ui.history.generatebar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.chart.GenerateBarAdapter;
import com.torverel.libpv.bean.GenerateBarBean;
import com.torverel.libpv.widget.XYMarkerView;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also formats the chart's x-axis labels itself, as the IAxisValueFormatter.
 */
public class GenerateBarFragment extends BaseFragment implements View.OnClickListener, IAxisValueFormatter {

    /**
     * Chart mode: 0 is day, 1 is month, 2 is year. It is set by the three radio buttons and starts
     * in day mode.
     */
    private int type = 0;
    /**
     * Position of the displayed record within records. The picker and the arrows change it, and
     * each mode change resets it to 0.
     */
    private int index = 0;
    /**
     * Optional; while it is null, mode changes and loadData request nothing.
     */
    private OnPeriodChangeListener listener;


    public int getType() {
        return type;
    }

    public void setListener(OnPeriodChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 发电量的图显数据
     */
    ArrayList<RecordBean> records;

    private View rootView;
    private TextView positionText;
    private TextView dateText;
    private BarChart chart;
    private RecyclerView recyclerView;
    private RadioButton dayButton;
    private RadioButton monthButton;
    private RadioButton yearButton;
    private View timeView;

    private View prevButton;

    private View nextButton;
    private GenerateBarAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the log tag by loadData.
        tag = GenerateBarFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: the views must be found before setup, listeners and chart configuration
        // touch them.
        rootView = inflater.inflate(R.layout.libpv_fragment_generate_bar_chart, container, false);
        findViews();
        setupViews();
        setListeners();
        initChart();
        return rootView;
    }

    private void findViews() {
        positionText = (TextView) rootView.findViewById(R.id.tv_position);
        dateText = (TextView) rootView.findViewById(R.id.tv_select_date);
        chart = (BarChart) rootView.findViewById(R.id.chart_trend);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_generate);

        dayButton = (RadioButton) rootView.findViewById(R.id.btn_day);
        monthButton = (RadioButton) rootView.findViewById(R.id.btn_month);
        yearButton = (RadioButton) rootView.findViewById(R.id.btn_year);

        timeView = rootView.findViewById(R.id.ll_time_view);
        prevButton = rootView.findViewById(R.id.iv_last);
        nextButton = rootView.findViewById(R.id.iv_next);
    }

    private void setupViews() {
        adapter = new GenerateBarAdapter(getActivity());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // Shows today until setRecords replaces it with the selected record's picker text.
        dateText.setText(DateUtil.formatDate(new Date(), "yyyy-MM-dd"));
        positionText.setText(R.string.I18N_COMMON_DATE);
    }

    private void setListeners() {
        // The fragment is the one listener for all six views; handleClick tells them apart by id.
        dateText.setOnClickListener(this);
        dayButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Shows an arrow only where a step is possible. With 3 records, index 0 shows only next, 1
     * shows both and 2 shows only prev; with 0 or 1 record both are hidden. INVISIBLE keeps their
     * layout space.
     */
    private void updateArrows() {
        if (records == null || records.size() <= 1) {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            if (index == records.size() - 1) {
                nextButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            } else if (index == 0) {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The click is not handled here. The fragment, the view and a join point for this call are
        // packed into a closure, and handleClick runs only when that closure's run is invoked.
        GenerateBarClickClosure c = new GenerateBarClickClosure(
                new Object[]{GenerateBarFragment.this, view, Factory.makeJP(onClickJoinPoint,
                        GenerateBarFragment.this, GenerateBarFragment.this, view)});
        FastClickFilterAspect.getInstance().filterRunSystemClick(c.linkClosureAndJoinPoint(69648));
    }

    /**
     * Assigned by the static block below. The field's null initializer runs first because it comes
     * earlier in the class text, so moving the block above it would leave this null.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // Describes onClick as a method-execution join point; onClick reuses it for every click
        // through Factory.makeJP.
        Factory factory = new Factory("GenerateBarFragment.java", GenerateBarFragment.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.history.generate.GenerateBarFragment", "android.view.View", "view", "", "void"), 160);
    }

    /**
     * Static, so the closure can call it with the fragment passed in explicitly; it dispatches on
     * the clicked view's id.
     */
    static final void handleClick(final GenerateBarFragment fragment, View view, JoinPoint joinPoint) {
        if (view.getId() == fragment.dateText.getId()) {
            // The picker is built once and reused. Its callback re-enters setRecords with the
            // chosen position.
            if (fragment.datePicker == null) {
                fragment.datePicker = PickerUtils.createOptionsPicker(fragment.getActivity(),
                        new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                fragment.setRecords(fragment.records, options1);
                            }
                        });
            }
            // While there are no records nothing is shown, although the picker has still been
            // created.
            if (fragment.records != null) {
                fragment.datePicker.setPicker(fragment.records);
                fragment.datePicker.setSelectOptions(fragment.index);
                fragment.datePicker.show();
            }
        } else if (view.getId() == fragment.dayButton.getId()) {
            // Clicking the mode that is already active does nothing, so the listener is not asked
            // to reload.
            if (fragment.type != 0) {
                fragment.positionText.setText(R.string.I18N_COMMON_DATE);
                fragment.timeView.setVisibility(View.VISIBLE);
                fragment.type = 0;
                fragment.index = 0; // 重置选中日期的Picker索引
                fragment.notifyTypeChanged();
            }
        } else if (view.getId() == fragment.monthButton.getId()) {
            if (fragment.type != 1) {
                fragment.positionText.setText(R.string.I18N_COMMON_MONTH_SUFFIX);
                fragment.timeView.setVisibility(View.VISIBLE);
                fragment.type = 1;
                fragment.index = 0; // 重置选中日期的Picker索引
                fragment.notifyTypeChanged();
            }
        } else if (view.getId() == fragment.yearButton.getId()) {
            if (fragment.type != 2) {
                fragment.positionText.setText(R.string.I18N_COMMON_YEAR_ITEM);
                // Year mode hides the time view, unlike day and month.
                fragment.timeView.setVisibility(View.INVISIBLE);
                fragment.type = 2;
                fragment.index = 0; // 重置选中日期的Picker索引
                fragment.notifyTypeChanged();
            }
        } else if (view.getId() == fragment.prevButton.getId()) {
            if (fragment.records != null) {
                // 上一个日期
                fragment.index = (fragment.index - 1) % fragment.records.size();
                // Redraws at the new index. updateArrows hides this button at index 0, where there
                // is no earlier record.
                fragment.setRecords(fragment.records, fragment.index);
            }
        } else if (view.getId() == fragment.nextButton.getId()) {
            if (fragment.records != null) {
                // 下一个日期
                fragment.index = (fragment.index + 1) % fragment.records.size();
                // The remainder wraps past the end, so with 3 records index 2 moves to 0, though
                // this arrow is hidden at the last record.
                fragment.setRecords(fragment.records, fragment.index);
            }
        }
    }

    private OptionsPickerView datePicker;

    /**
     * Turns off dragging, scaling, the right axis and the legend. The left axis starts at 0 with
     * about six labels, and the x labels come from getFormattedValue.
     */
    private void initChart() {
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setClickable(true);

        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));
        chart.setNoDataTextColor(getResources().getColor(R.color.text_dark));

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // X轴显示在低端
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(this.getResources().getColor(R.color.line_dark));
        xAxis.setTextColor(this.getResources().getColor(R.color.text_dark));
        xAxis.setValueFormatter(this);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setLabelCount(6, false);
        yAxis.setDrawGridLines(true);
        yAxis.setGridColor(this.getResources().getColor(R.color.line_dark));
        yAxis.setAxisLineColor(this.getResources().getColor(R.color.text_dark));
        yAxis.setTextColor(this.getResources().getColor(R.color.text_dark));
        yAxis.setAxisMinimum(0f);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
    }

    /**
     * Builds the list rows for one record. Each raw string is parsed and scaled by 0.1, so "125"
     * gives 12.5, and unparsable text becomes 0; each row is dated from the record's time.
     */
    private ArrayList<GenerateBarBean> buildBarBeans(RecordBean record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.getTime().getTime());
        ArrayList<GenerateBarBean> barBeans = new ArrayList<>();
        int dataNum = record.getDatas().size();
        // Year mode gives one row per value, for consecutive years starting at the record's year,
        // with no cap on the count.
        if (getType() == 2) {
            for (int i = 0; i < dataNum; i++) {
                GenerateBarBean bean = new GenerateBarBean();
                bean.setDate(new SimpleDateFormat("yyyy").format(calendar.getTime()));
                float value = 0;
                try {
                    value = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                bean.setData(value);
                barBeans.add(bean);

                // 设置成下一年
                calendar.add(Calendar.YEAR, 1);
            }
        } else if (getType() == 1) {
            // Month mode keeps at most 12 values, for January through December of the record's
            // year.
            if (dataNum > 12) {
                dataNum = 12;
            }
            for (int i = 0; i < dataNum; i++) {
                GenerateBarBean bean = new GenerateBarBean();
                // Setting day 1 before the month stops a day such as the 31st from rolling a short
                // month like February over into March.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, i);
                bean.setDate(new SimpleDateFormat("yyyy-MM").format(calendar.getTime()));
                float value = 0;
                try {
                    value = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                bean.setData(value);
                barBeans.add(bean);
            }
        } else {
            // Day mode caps the count at the length of the record's month, so 31 values for a
            // 28-day month give 28 rows.
            if (dataNum > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                dataNum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            for (int i = 0; i < dataNum; i++) {
                GenerateBarBean bean = new GenerateBarBean();
                calendar.set(Calendar.DAY_OF_MONTH, i + 1);
                bean.setDate(new SimpleDateFormat("MM-dd").format(calendar.getTime()));
                float value = 0;
                try {
                    value = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                bean.setData(value);
                barBeans.add(bean);
            }
        }
        return barBeans;
    }

    /**
     * Builds the chart bars for one record. Bar i has x = i and the value scaled by 0.1 (0 if
     * unparsable), and carries a string with its date, the yield text, the value and the unit as
     * entry data.
     */
    private ArrayList<BarEntry> buildBarEntries(final RecordBean record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.getTime().getTime());
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        int dataNum = 0;
        if (getType() == 0) {
            if (record.getDatas().size() > record.getTime().getActualMaximum(Calendar.DAY_OF_MONTH)) {
                dataNum = record.getTime().getActualMaximum(Calendar.DAY_OF_MONTH);
            } else {
                dataNum = record.getDatas().size();
            }
        } else if (getType() == 1) { // 月图表
            if (record.getDatas().size() > 12) {
                dataNum = 12;
            } else {
                dataNum = record.getDatas().size();
            }
        } else { // 年图表
            // Year mode draws at most 25 bars, while buildBarBeans lists every value.
            if (record.getDatas().size() > 25) {
                dataNum = 25;
            } else {
                dataNum = record.getDatas().size();
            }
        }
        for (int i = 0; i < dataNum; i++) {

            float data = 0;
            try {
                data = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
            } catch (NumberFormatException e) {
                data = 0;
            }
            BarEntry e = new BarEntry(i, data);

            if (getType() == 2) { // 年图表
                e.setData(new SimpleDateFormat("yyyy").format(calendar.getTime()) + "\n"
                        + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":"
                        + data + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
                // Advances one year per bar, so bar i is dated i years after the record's time.
                calendar.add(Calendar.YEAR, 1);
            } else if (getType() == 1) { //月图表
                SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM");
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, i);
                e.setData(dfm.format(calendar.getTime()) + "\n"
                        + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":"
                        + data + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
            } else {
                SimpleDateFormat dfm = new SimpleDateFormat("MM-dd");
                calendar.set(Calendar.DAY_OF_MONTH, i + 1);
                e.setData(dfm.format(calendar.getTime()) + "\n"
                        + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":"
                        + data + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
            }

            barEntries.add(e);
        }
        return barEntries;
    }

    @Override
    public String getFormattedValue(float v, AxisBase axis) {
        if (getType() == 2) {
            Calendar calendar = Calendar.getInstance();
            if (records != null) {
                if (index < records.size()) {
                    calendar.setTime(records.get(index).getTime().getTime());
                }
            }
            calendar.add(Calendar.YEAR, (int) v);
            return "" + calendar.get(Calendar.YEAR);
        }
        return ((int) v + 1) + "";
    }

    /**
     * Replaces the chart data with one data set of this record's bars, using the same color for
     * fill and highlight. It hides value labels, sets a new marker on each call and animates along
     * x for 500 ms.
     */
    private void showChart(RecordBean record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.getTime().getTime());
        BarDataSet dataSet = new BarDataSet(buildBarEntries(record), "DataSet 1");
        dataSet.setHighLightColor(getResources().getColor(R.color.generate_bar_fill_color));
        dataSet.setColor(getResources().getColor(R.color.generate_bar_fill_color));

        BarData barData = new BarData(dataSet);
        barData.setDrawValues(false);
        XYMarkerView mv = new XYMarkerView(getActivity(), chart);
        chart.setMarker(mv);
        chart.setData(barData);
        chart.animateXY(500, 0);
        chart.invalidate();
    }

    /**
     * Entry point for data. A null or empty list, or an index at or past its size, clears records
     * and the list. Otherwise the list must be an ArrayList for the cast, and the chart, date text
     * and list show the record at index. Both paths refresh the adapter and the arrows.
     */
    public void setRecords(List<RecordBean> recordBeens, int index) {
        if (recordBeens == null || recordBeens.size() <= 0 || index >= recordBeens.size()) {
            records = null;
            adapter.setItems(null);
        } else {
            // Only cast, so the picker and the arrows step through this same list object.
            records = (ArrayList<RecordBean>) recordBeens;
            this.index = index;
            showChart(records.get(this.index));
            dateText.setText(records.get(this.index).getPickerViewText());
            adapter.setItems(buildBarBeans(records.get(this.index)));
        }
        adapter.notifyDataSetChanged();
        updateArrows();
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad");
        if (records == null) {
            if (listener != null) {
                listener.onPeriodChanged(getType());
            }
        }
    }

    /**
     * Lets the owner load data for the new mode. Records are not cleared here, so the old list
     * stays until setRecords is called.
     */
    private void notifyTypeChanged() {
        if (listener != null) {
            listener.onPeriodChanged(getType());
        }
    }

    /**
     * Receives the new mode: 0 for day, 1 for month, 2 for year.
     */
    public interface OnPeriodChangeListener {
        void onPeriodChanged(int type);
    }
}
