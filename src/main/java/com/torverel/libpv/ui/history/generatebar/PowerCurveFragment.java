/*
 * Shows one day of power records at a time. The display has a filled line chart of output
 * percentage on a 12-minute grid from 05:00, list rows with time, percent and kW, the day's peak
 * power, and a date label with previous/next arrows and a picker. The host supplies records
 * through showRecords, usually after onViewCreated calls DataRequestListener.requestData because
 * none are held. showRecords keeps the list and selected index in fields that the click handlers
 * and arrow visibility read. Clicks go to FastClickFilterAspect.filterFastClick as an
 * OnClickClosure that ends in handleClick.
 */
package com.torverel.libpv.ui.history.generatebar;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.chart.PowerCurveAdapter;
import com.torverel.libpv.bean.PowerCurveBean;
import com.torverel.libpv.widget.XYMarkerView;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PowerCurveFragment extends BaseFragment implements View.OnClickListener, IAxisValueFormatter {

    private TextView dateText;
    private TextView maxPowerText;
    private TextView utilizationText;
    private LineChart chart;

    private RecyclerView recyclerView;
    private PowerCurveAdapter adapter;

    public void setListener(DataRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Host callback that onViewCreated uses to request records when none are held; if it is null,
     * nothing is requested.
     */
    private DataRequestListener listener;

    private View rootView;
    private View timeView;
    private View lastButton;
    private View nextButton;
    private OptionsPickerView pickerView;
    private Application application;
    /**
     * Records last passed to showRecords; null until then or after an empty list, and while null
     * the picker is not shown and the arrows do nothing.
     */
    ArrayList<RecordBean> records;
    /**
     * Position in records of the day being shown; it survives view recreation, so onViewCreated
     * can redraw the same day.
     */
    private int index = 0;


    public interface DataRequestListener{
        void requestData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the tag field inherited from BaseFragment to this class's simple name.
        tag = PowerCurveFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libpv_fragment_power_curve, container, false);
        // Views are looked up first because initData, setListeners and initChart all read the
        // bound fields.
        bindViews();

        initData();
        setListeners();
        initChart();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // With no records yet, the host is asked for them; records already held when the view is
        // built again are redrawn at the saved index instead.
        if(records == null&&listener!=null){
            listener.requestData();
        }else if(records != null){
            showRecords(records,index);
        }
    }

    private void bindViews() {
        dateText = rootView.findViewById(R.id.tv_select_date);
        chart = rootView.findViewById(R.id.chart_trend);
        recyclerView = rootView.findViewById(R.id.rv_generate);
        timeView = rootView.findViewById(R.id.ll_time_view);
        lastButton = rootView.findViewById(R.id.iv_last);
        nextButton = rootView.findViewById(R.id.iv_next);
        maxPowerText = rootView.findViewById(R.id.tv_max_power);
        utilizationText = rootView.findViewById(R.id.tv_utilization);
    }

    private void setListeners() {
        dateText.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void initData() {
        utilizationText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_CURVE_UTILIZATION));

        adapter = new PowerCurveAdapter(getActivity());

        application = BaseApp.getApplication();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Today's date is shown until showRecords replaces it with the selected record's picker
        // text.
        dateText.setText(DateUtil.formatDate(new Date(),"yyyy-MM-dd"));
    }

    /**
     * Left empty: data arrives through showRecords instead.
     */
    @Override
    protected void loadData() {

    }

    // the click body runs through the aspect's around advice
    @Override
    public void onClick(View v) {
        // Builds the runtime join point from the static part prepared in initJoinPoints, with this
        // fragment as both this and target and the view as the argument.
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, v, joinPoint};
        // Whether handleClick runs for this click is left to filterFastClick, which receives the
        // closure holding the fragment, the view and the join point.
        aspect.filterFastClick(new OnClickClosure(state).linkClosureAndJoinPoint(69648));

    }
    /**
     * Filled by the static initializer's call to initJoinPoints, so it is set before any onClick.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    // body of onClick, invoked by OnClickClosure
    static final void handleClick(PowerCurveFragment fragment, View v, JoinPoint joinPoint) {
        // Dispatches on the clicked view's id; the picker is shown and the index moved only when
        // records is non-null.
        if (v.getId() == fragment.dateText.getId()) {
            // The picker is built once and reused; its selection callback shows the chosen record,
            // with options1 being its position in records.
            if(fragment.pickerView==null){
                fragment.pickerView = PickerUtils.createOptionsPicker(fragment.getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        fragment.showRecords(fragment.records,options1);
                    }
                });
            }

            if(fragment.records!=null){
                // Options are reloaded from records on every open and the current index is
                // preselected, so a list replaced through showRecords is what the picker offers.
                fragment.pickerView.setPicker(fragment.records);
                fragment.pickerView.setSelectOptions(fragment.index);
                fragment.pickerView.show();
            }

        }else if(v.getId()==fragment.lastButton.getId()){
            if(fragment.records!=null) {
                // Steps back one day, e.g. index 2 with 3 records becomes 1; updateArrowVisibility
                // hides this button at index 0.
                fragment.index = (fragment.index-1)%fragment.records.size();
                fragment.showRecords(fragment.records, fragment.index);
            }

        }else if(v.getId()==fragment.nextButton.getId()){
            if(fragment.records!=null) {
                // Steps forward with wrap-around by modulo, e.g. index 2 of 3 records gives 0;
                // this button is hidden at the last index.
                fragment.index = (fragment.index+1)%fragment.records.size();
                fragment.showRecords(fragment.records, fragment.index);
            }
        }
    }

    // aspectj 代码生成 不需要管
    static {
        initJoinPoints();
    }

    // aspectj 代码生成 不需要管
    private static void initJoinPoints() {
        Factory factory = new Factory("PowerCurveFragment.java", PowerCurveFragment.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.ui.history.generate.PowerCurveFragment", "android.view.View", "view", "", "void"), 143);
    }


    private void updateArrowVisibility(){
        // With no records or a single record both arrows are hidden; otherwise next is hidden at
        // the last index and previous at index 0, e.g. with 3 records, index 1 shows both.
        if(records!=null&&records.size()>1){
            if(index==records.size()-1){
                nextButton.setVisibility(View.INVISIBLE);
                lastButton.setVisibility(View.VISIBLE);
            }else if(index==0){
                nextButton.setVisibility(View.VISIBLE);
                lastButton.setVisibility(View.INVISIBLE);
            }else {
                nextButton.setVisibility(View.VISIBLE);
                lastButton.setVisibility(View.VISIBLE);
            }
        }else {
            nextButton.setVisibility(View.INVISIBLE);
            lastButton.setVisibility(View.INVISIBLE);
        }
    }

    private void initChart(){
        Description description = new Description();

        // Empty text so no description is drawn on the chart.
        description.setText("");
        chart.setDescription(description);
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setClickable(true);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        // no grid background
        chart.setDrawGridBackground(false);

        chart.setNoDataText(ResourceStrings.getStringById(R.string.I18N_COMMON_NO_DATA));
        // Colors are read from resources, so initChart needs the fragment attached, as it is
        // during onCreateView.
        chart.setNoDataTextColor(getResources().getColor(R.color.text_dark));

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(getResources().getColor(R.color.line_dark));
        xAxis.setTextColor(getResources().getColor(R.color.text_dark));
        // This fragment formats the x labels itself: getFormattedValue turns an entry index into a
        // time of day.
        xAxis.setValueFormatter(this);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setLabelCount(6,false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getResources().getColor(R.color.line_dark));
        leftAxis.setAxisLineColor(getResources().getColor(R.color.text_dark));
        leftAxis.setTextColor(getResources().getColor(R.color.text_dark));
        // Fixes the y axis floor at 0 whatever the data holds.
        leftAxis.setAxisMinValue(0f);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);


    }

    /**
     * Builds the list rows for one record and, as a side effect, writes the day's peak power to
     * maxPowerText. Row i is timed at 05:12 plus 12 minutes per row, so with the 90-row cap rows
     * run from 05:12 to at most 23:00.
     */
    private ArrayList<PowerCurveBean> buildPowerCurveList(RecordBean bean){
        ArrayList<PowerCurveBean> record = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bean.getTime().getTime());
        // 05:12 is the first row's time and matches the chart's x = 1 entry built by buildEntries.
        calendar.set(calendar.HOUR_OF_DAY,5);
        calendar.set(calendar.MINUTE,12);

        int size = bean.getDatas().size();

        int count = 0;
        // At most 90 entries are used; any beyond that are ignored.
        if(size>90){
            count = 90;
        }else {
            count = bean.getDatas().size();
        }

        float max = 0;
        for(int i=0;i<count;i++){
            PowerCurveBean item = new PowerCurveBean();

            item.setDate(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
            int percentValue = 0;
            float percentPower = 0;
            try{
                // Entries that are not integers leave percent and power at 0 instead of failing.
                // Power is the percentage of rated power, divided by 100 through
                // NumberConverter.divide: 50 with a rated power of 10 gives 5.
                percentValue = Integer.parseInt(bean.getDatas().get(i));
                percentPower = NumberConverter.divide((float)percentValue * BaseApp.getInstance().getRatedPower(),100f);
            }catch (NumberFormatException e){

            }

            item.setPercent(percentValue);
            item.setData(percentPower);
            calendar.add(Calendar.MINUTE,12);

            record.add(item);

            // max starts at 0, so a day with no positive power reports 0.
            if(percentPower>max){
                max = percentPower;
            }
        }

        String formattedMax = NumberFormatUtils.formatNumberString(String.valueOf(max));
        maxPowerText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_CURVE_MAX)+formattedMax+"kW");
        return record;
    }

    /**
     * Builds the chart points: a fixed (0, 0) point at 05:00, then one point per entry with x =
     * i+1 and y = the percentage, so x = 1 is 05:12 and x = 90 is 23:00. Each point carries its
     * time and percent as text, e.g. 06:00 then P:40% for x = 5 with value 40.
     */
    private ArrayList<Entry> buildEntries(RecordBean bean){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bean.getTime().getTime());
        // Keeps the record's date but sets the time to 05:00; seconds are not reset, which HH:mm
        // formatting hides.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),5,0);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        ArrayList<Entry> array = new ArrayList<>();
        //第一个值
        Entry head = new Entry(0,0);
        head.setData(format.format(calendar.getTime())+"\nP:0%");
        array.add(head);

        int size = bean.getDatas().size();

        int count = 0;
        if(size>90){
            count = 90;
        }else {
            count = bean.getDatas().size();
        }

        for(int i=0;i<count;i++){
            // The time is advanced before formatting, so entry i is labelled 12*(i+1) minutes
            // after 05:00.
            calendar.add(Calendar.MINUTE,12);
            int value = 0;
            try{
                value = Integer.parseInt(bean.getDatas().get(i));
            }catch (NumberFormatException e){

            }

            Entry entry = new Entry(i+1,value);
            entry.setData(format.format(calendar.getTime())+"\nP:"+value+"%");
            array.add(entry);
        }

        return array;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),5,0);

        int multiple = (int) value;
        calendar.add(Calendar.MINUTE,multiple*12);

        return new SimpleDateFormat("HH:mm").format(calendar.getTime());
    }

    /**
     * Replaces the chart data with one filled line for the record; a new XYMarkerView is attached
     * on every call.
     */
    public void drawCurve(RecordBean bean){
        ArrayList<Entry> values = buildEntries(bean);

        LineDataSet set1;
        // create a dataset and give it a type
        set1 = new LineDataSet(values, "DataSet 1");

        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setHighLightColor(getResources().getColor(R.color.power_curve_fill_color));
        set1.setColor(getResources().getColor(R.color.power_curve_fill_color));
        set1.setLineWidth(1.8f);
        set1.setFillDrawable(ContextCompat.getDrawable(application,R.drawable.libpv_shape_power_curve_fade));
        set1.setDrawFilled(true);

        set1.setDrawHorizontalHighlightIndicator(false);


        // create a data object with the datasets
        LineData data = new LineData(set1);
        data.setValueTextSize(9f);
        data.setDrawValues(false);

        XYMarkerView mv = new XYMarkerView(getActivity(),chart);
        chart.setMarker(mv);
        // set data
        chart.setData(data);

        chart.animateXY(500, 0);
        chart.invalidate();
    }

    /**
     * Entry point for new data and for switching days. A null or empty list clears records and the
     * list rows and does not touch the chart. Otherwise index must be a valid position and the
     * list must be an ArrayList because of the cast.
     */
    public void showRecords(List<RecordBean> list,int index){
        if(list==null||list.size()<=0){
            records = null;
            adapter.setItems(null);
        }else {
            this.index = index;
            records = (ArrayList)list;
            // Chart, date label and list rows are all drawn from the same selected record;
            // buildPowerCurveList also refreshes the max power text.
            drawCurve(records.get(this.index));

            dateText.setText(records.get(this.index).getPickerViewText());

            adapter.setItems(buildPowerCurveList(records.get(this.index)));
        }
        // Runs in both branches, so the list and the arrows always match the current records and
        // index.
        adapter.notifyDataSetChanged();
        updateArrowVisibility();
    }

}
