/*
 * Shows a line chart and a table comparing two series of energy records, using one entry of each
 * list at a shared index, in day, month or year mode. Data enters through setData, which stores
 * both lists, draws both lines via updateChart and buildEntries, fills the table via
 * buildTableItems and updates the arrows. The arrows and the date picker change the index and call
 * setData again with the stored lists. The day, month and year buttons change the mode, reset the
 * index and ask the OnTypeChangedListener for data. Views and the adapter are created in
 * onCreateView, so setData works only after it has run.
 */
package com.torverel.libes.ui.history.chart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineData;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libes.R;
import com.torverel.libes.powercurve.PowerCurveAdapter;
import com.torverel.libes.bean.SystemInfo;
import com.torverel.libes.widget.ListMarkView;
import com.torverel.libes.widget.XYMarkerView;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 发电量统计图表界面
 */
public class GenerateBarFragment extends BaseFragment implements View.OnClickListener,
        com.github.mikephil.charting.formatter.IAxisValueFormatter, ListMarkView.LabelProvider {

    /**
     * Receiver of mode changes, set by setListener; when it is null, mode changes and loadData do
     * not request data.
     */
    private OnTypeChangedListener listener;
    /**
     * Created on the first tap of the date text and reused after that.
     */
    private com.bigkoo.pickerview.OptionsPickerView pickerView;
    private LineChart trendChart;
    private TextView selectDateView;
    private TextView powerValueView;
    private TextView chargeView;
    private TextView generateView;
    private TextView positionView;
    private RadioButton dayButton;
    private RadioButton monthButton;
    private RadioButton yearButton;
    private View timeView;
    private View lastButton;
    private View nextButton;
    private RecyclerView recyclerView;
    private PowerCurveAdapter adapter;

    /**
     * Parallel lists: the same index picks the record and its comparison record. setData sets them
     * and clears both to null on unusable input.
     */
    ArrayList<RecordBean> records;
    ArrayList<RecordBean> compareRecords;

    /**
     * Chooses the branch taken in buildTableItems, buildEntries and getFormattedValue.
     */
    private int type = 0;   //0-day 1-month 2-year

    private View rootView;

    public int getType() {
        return type;
    }

    public void setListener(OnTypeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag used by the BuglyLog call in loadData.
        tag = GenerateBarFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The following steps run in order: views are looked up first because initData,
        // setListeners and setupChart all use those fields.
        rootView = inflater.inflate(R.layout.libes_fragment_generate_bar_chart, container, false);
        findViews();
        initData();
        setListeners();
        setupChart();
        return rootView;
    }

    private void findViews() {
        positionView = rootView.findViewById(R.id.tv_position);
        powerValueView = rootView.findViewById(R.id.tv_power_value);
        chargeView = rootView.findViewById(R.id.tv_utilization);
        generateView = rootView.findViewById(R.id.tv_chart_generate);

        selectDateView = rootView.findViewById(R.id.tv_select_date);
        trendChart = rootView.findViewById(R.id.chart_trend);
        recyclerView = rootView.findViewById(R.id.rv_generate);
        dayButton = rootView.findViewById(R.id.btn_day);
        monthButton = rootView.findViewById(R.id.btn_month);
        yearButton = rootView.findViewById(R.id.btn_year);
        timeView = rootView.findViewById(R.id.ll_time_view);
        lastButton = rootView.findViewById(R.id.iv_last);
        nextButton = rootView.findViewById(R.id.iv_next);
    }

    private void initData() {
        // The adapter must exist before setData runs, since setData hands it the table rows.
        adapter = new PowerCurveAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Until setData supplies a record, the date text shows the current year and month.
        selectDateView.setText(DateUtil.formatDate(new Date(), "yyyy-MM"));
        positionView.setText(R.string.I18N_COMMON_DATE);
        powerValueView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_CHARGING) + "(kWh)");
        chargeView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_DISCHARGING) + "(kWh)");
        generateView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_ELECTRICITY) + "(kWh)");
    }

    private void setListeners() {
        selectDateView.setOnClickListener(this);
        dayButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Position of the shown record in both records and compareRecords; the arrows, the picker and
     * the x-axis formatter read it.
     */
    private int index = 0;

    /**
     * Hides arrows that have nowhere to go. With no data or one record both are hidden. At the
     * last index only "last" shows, and at 0 only "next" shows. For example, with 3 records and
     * index 1 both are visible.
     */
    private void updateArrowVisibility(){
        if(records == null || records.size() <= 1){
            nextButton.setVisibility(View.INVISIBLE);
            lastButton.setVisibility(View.INVISIBLE);
        } else if(index == (records.size() - 1)){
            nextButton.setVisibility(View.INVISIBLE);
            lastButton.setVisibility(View.VISIBLE);
        } else if(index == 0){
            nextButton.setVisibility(View.VISIBLE);
            lastButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            lastButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == selectDateView.getId()) {
            if (pickerView == null) {
                // The callback reads the records and compareRecords fields when an option is
                // chosen, so it uses whatever lists setData stored last.
                pickerView = PickerUtils.createOptionsPicker(getActivity(), new com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int i1, int i2, int i3, View v) {
                        setData(records, compareRecords, i1);
                    }
                });
            }

            // The picker opens only when data is loaded; its rows are the records, with the
            // current index preselected.
            if (records != null) {
                pickerView.setPicker(records);
                pickerView.setSelectOptions(index);
                pickerView.show();
            }
        } else if (v.getId() == dayButton.getId()) {
            // A tap on the mode that is already active does nothing. Otherwise the mode and index
            // reset and the listener is asked for data. The chart is only redrawn when setData is
            // called.
            if (type != 0) {
                positionView.setText(R.string.I18N_COMMON_DATE);
                timeView.setVisibility(View.VISIBLE);
                type = 0;
                index = 0;
                loadData2();
            }
        } else if (v.getId() == monthButton.getId()) {
            if (type != 1) {
                positionView.setText(R.string.I18N_COMMON_MONTH_SUFFIX);
                timeView.setVisibility(View.VISIBLE);
                type = 1;
                index = 0;
                loadData2();
            }
        } else if (v.getId() == yearButton.getId()) {
            if (type != 2) {
                positionView.setText(R.string.I18N_COMMON_YEAR_ITEM);
                // The date selector is hidden in year mode but stays visible for day and month.
                timeView.setVisibility(View.INVISIBLE);
                type = 2;
                index = 0;
                loadData2();
            }
        } else if (v.getId() == lastButton.getId()) {
            if (records != null) {
                // Steps back one record. updateArrowVisibility hides this arrow while index is 0.
                index = (index - 1) % records.size();
                setData(records, compareRecords, index);
            }
        } else if (v.getId() == nextButton.getId()) {
            if (records != null) {
                // Steps forward, for example from index 1 to 2 of 3 records; the arrow is hidden
                // at the last index.
                index = (index + 1) % records.size();
                setData(records, compareRecords, index);
            }
        }
    }

    private void setupChart() {
        Description description = new Description();
        description.setText("");
        trendChart.setDescription(description);

        // Touch stays on so a tap can show the marker, while dragging and zooming are off to keep
        // the full range in view.
        trendChart.setTouchEnabled(true);
        trendChart.setClickable(true);
        trendChart.setDragEnabled(false);
        trendChart.setScaleEnabled(false);
        trendChart.setPinchZoom(false);
        trendChart.setDrawGridBackground(false);

        trendChart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));
        trendChart.setNoDataTextColor(this.getResources().getColor(R.color.text_dark));

        XAxis xAxis = trendChart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(this.getResources().getColor(R.color.line_dark));
        xAxis.setTextColor(this.getResources().getColor(R.color.text_dark));
        // This fragment supplies the x-axis labels through the getFormattedValue(float, axis) method below.
        xAxis.setValueFormatter(this);

        YAxis leftAxis = trendChart.getAxisLeft();

        // Six left-axis labels, not forced, starting at zero; the right axis and the legend are
        // switched off below.
        leftAxis.setLabelCount(6, false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(this.getResources().getColor(R.color.line_dark));
        leftAxis.setAxisLineColor(this.getResources().getColor(R.color.text_dark));
        leftAxis.setTextColor(this.getResources().getColor(R.color.text_dark));
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = trendChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = trendChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Builds one table row per value. The name comes from the record's date, the value is stored
     * with setValue and the comparison value with setType. Both are strings scaled by 0.1.
     */
    private ArrayList<SystemInfo> buildTableItems(RecordBean record, RecordBean compareRecord) {
        Calendar calendar = Calendar.getInstance();
        // The copy into a new Calendar keeps the set and add calls below from changing the
        // record's own date.
        calendar.setTime(record.getTime().getTime());
        ArrayList<SystemInfo> items = new ArrayList<>();
        int max = record.getDatas().size();
        if (this.getType() == 2) {
            // Year rows are not capped: the name starts at the record's year and moves on one year
            // per row.
            for (int i = 0; i < max; i++) {
                SystemInfo item = new SystemInfo();
                item.setName(new SimpleDateFormat("yyyy").format(calendar.getTime()));
                float itemValue = 0;
                float compareValue = 0;
                try {
                    // Raw values are scaled by 0.1, so "123" becomes 12.3. A value that fails to
                    // parse stays 0; the other value is still kept.
                    // compareRecord must hold at least as many values as record, or get(i) throws.
                    itemValue = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                try {
                    compareValue = NumberConverter.multiply(Float.parseFloat(compareRecord.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                item.setValue(String.valueOf(itemValue));
                item.setType(String.valueOf(compareValue));
                items.add(item);
                calendar.add(Calendar.YEAR, 1);
            }
        } else if (this.getType() == 1) {
            // Month rows are capped at 12, one for each month of the record's year.
            int min = 12;
            max = max > min ? min : max;
            for (int i = 0; i < max; i++) {
                SystemInfo item = new SystemInfo();
                // The day is set to 1 before the month so a late date cannot roll over. For
                // example, the 31st moved to a 30-day month would otherwise land in the next
                // month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, i);
                item.setName(new SimpleDateFormat("yyyy-MM").format(calendar.getTime()));
                float itemValue = 0;
                float compareValue = 0;
                try {
                    itemValue = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                try {
                    compareValue = NumberConverter.multiply(Float.parseFloat(compareRecord.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                item.setValue(String.valueOf(itemValue));
                item.setType(String.valueOf(compareValue));
                items.add(item);
            }
        } else {
            // Day rows are capped at the number of days in the record's month, so 31 values in a
            // 30-day month give 30 rows.
            int min = calendar.getActualMaximum(Calendar.DATE);
            max = max > min ? min : max;
            for (int i = 0; i < max; i++) {
                SystemInfo item = new SystemInfo();
                calendar.set(Calendar.DATE, i + 1);
                item.setName(new SimpleDateFormat("MM-dd").format(calendar.getTime()));
                float itemValue = 0;
                float compareValue = 0;
                try {
                    itemValue = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                try {
                    compareValue = NumberConverter.multiply(Float.parseFloat(compareRecord.getDatas().get(i)), 0.1f);
                } catch (NumberFormatException e) {

                }
                item.setValue(String.valueOf(itemValue));
                item.setType(String.valueOf(compareValue));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Builds the chart points for one record: x is the position i and y is the scaled value. Each
     * point carries a text label for the marker.
     */
    private ArrayList<Entry> buildEntries(RecordBean record) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.getTime().getTime());
        ArrayList<Entry> entries = new ArrayList<>();
        int count;
        if (this.getType() == 0) {
            // The cap depends on the mode. Day mode uses the length of the record's month and
            // month mode uses 12. Year mode uses 25, so in year mode the chart can hold fewer
            // points than the table built by buildTableItems.
            count = record.getDatas().size() > record.getTime().getActualMaximum(Calendar.DATE) ? record.getTime().getActualMaximum(Calendar.DATE) : record.getDatas().size();
        } else if (this.getType() == 1) {
            count = record.getDatas().size() > 12 ? 12 : record.getDatas().size();
        } else {
            count = record.getDatas().size() > 25 ? 25 : record.getDatas().size();
        }
        for (int i = 0; i < count; i++) {
            float val = 0;
            try {
                // Parsed as the table parses it. Each value is scaled by 0.1, so "123" plots as
                // 12.3 kWh.
                val = NumberConverter.multiply(Float.parseFloat(record.getDatas().get(i)), 0.1f);
            } catch (NumberFormatException e) {

            }
            Entry entry = new Entry(i, val);
            if (this.getType() == 2) {
                // The label is the date, a line break, the yield caption with the value, then the
                // unit text.
                entry.setData(new SimpleDateFormat("yyyy").format(calendar.getTime()) + "\n" + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":" + val + "\r" + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
                calendar.add(Calendar.YEAR, 1);
            } else if (this.getType() == 1) {
                // The day is set to 1 before the month for the same rollover reason as in
                // buildTableItems.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, i);
                entry.setData(new SimpleDateFormat("yyyy-MM").format(calendar.getTime()) + "\n" + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":" + val + "\r" + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
            } else {
                calendar.set(Calendar.DATE, i + 1);
                entry.setData(new SimpleDateFormat("MM-dd").format(calendar.getTime()) + "\n" + ResourceStrings.getStringById(R.string.I18N_COMMON_YIELD) + ":" + val + "\r" + ResourceStrings.getStringById(R.string.I18N_COMMON_KWH));
            }
            entries.add(entry);
        }
        return entries;
    }

    @Override
    public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
        if (getType() == 2) {
            Calendar calendar = Calendar.getInstance();
            if (this.records != null && this.index < this.records.size()) {
                calendar.setTime(this.records.get(this.index).getTime().getTime());
            }
            calendar.add(Calendar.YEAR, (int) value);
            return calendar.get(Calendar.YEAR) + "";
        }
        return ((int) value + 1) + "";
    }

    public void updateChart(RecordBean record, RecordBean compareRecord) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(record.getTime().getTime());

        // The first line is the main record and the second line is the comparison record, each
        // with its own colour. Both use the same label text, which is never shown because the
        // legend is disabled.
        ArrayList<Entry> entries = buildEntries(record);
        LineDataSet set1 = new LineDataSet(entries, "DataSet 1");
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setHighLightColor(this.getResources().getColor(R.color.home_power_curve_fill_color));
        set1.setColor(this.getResources().getColor(R.color.home_power_curve_fill_color));
        set1.setLineWidth(1.8f);
        set1.setDrawHorizontalHighlightIndicator(false);

        LineData data = new LineData();
        data.addDataSet(set1);

        ArrayList<Entry> compareEntries = buildEntries(compareRecord);
        LineDataSet set2 = new LineDataSet(compareEntries, "DataSet 1");
        set2.setCubicIntensity(0.2f);
        set2.setDrawCircles(false);
        set2.setHighLightColor(this.getResources().getColor(R.color.brand_color));
        set2.setColor(this.getResources().getColor(R.color.brand_color));
        set2.setLineWidth(1.8f);
        set2.setDrawHorizontalHighlightIndicator(false);
        data.addDataSet(set2);

        data.setValueTextSize(9f);
        // Point values are not drawn on the chart; the marker built from both entry lists shows
        // them when a point is touched.
        data.setDrawValues(false);

        XYMarkerView mv = new XYMarkerView(getActivity(), trendChart, entries, compareEntries);
        trendChart.setMarker(mv);

        trendChart.setData(data);

        // Only the x-axis is animated, over 500 ms.
        trendChart.animateXY(500, 0);

        trendChart.invalidate();
    }

    /**
     * Entry point for new data. Both lists must be ArrayLists because they are cast before being
     * stored. Example: 3 records, 2 comparison records and index 2 take the else branch, because
     * index is not less than 2.
     */
    public void setData(List<RecordBean> records, List<RecordBean> compareRecords, int index) {
        // Null or empty lists, or an index past the end of either list, drop the stored lists and
        // empty the table. This also hides both arrows.
        if(records != null && records.size() > 0 && compareRecords != null && compareRecords.size() > 0 && index < records.size() && index < compareRecords.size()){
            this.records = (ArrayList<RecordBean>) records;
            this.compareRecords = (ArrayList<RecordBean>) compareRecords;
            this.index = index;
            updateChart(this.records.get(this.index), this.compareRecords.get(this.index));
            // The date text shows the picker text of the selected record.
            selectDateView.setText(this.records.get(this.index).getPickerViewText());
            adapter.setItems(buildTableItems(this.records.get(this.index), this.compareRecords.get(this.index)));
        } else {
            this.records = null;
            this.compareRecords = null;
            adapter.setItems(null);
        }
        // Runs on both branches, so the table always reflects the stored state.
        adapter.notifyDataSetChanged();
        updateArrowVisibility();
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad");
        if(records == null && listener != null){
            listener.onTypeChanged(getType());
        }
    }

    /**
     * Unlike loadData, this always notifies the listener; the mode buttons use it after resetting
     * the index.
     */
    private void loadData2(){
        if(listener != null){
            listener.onTypeChanged(getType());
        }
    }

    @Override
    public ArrayList<String> getLabels(int index) {
        ArrayList<String> labels = new ArrayList<>();
        return labels;
    }

    public interface OnTypeChangedListener{
        /**
         * Receives the value of getType(), 0, 1 or 2, not a list position.
         */
        void onTypeChanged(int index);
    }
}
