/*
 * Tests the History tab of the PV app's main screen against a simulated inverter. The inverter
 * serves a record file over YModem when the app writes that file's number to the function select
 * register. Files are built with PvScreens.record as binary records, or as text lines where the
 * device lacks the data format register. Each test opens the main screen at login level 2, taps a
 * history row and builds the record screen it starts. It then lets permissions and the looper run
 * before reading titles, lists and chart data.
 */
package com.torverel.libpv.ui.history;

import static com.torverel.libpv.PvScreens.opened;
import static com.torverel.libpv.PvScreens.record;
import static com.torverel.libpv.PvScreens.text;
import static com.torverel.libpv.PvScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;

import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.libpv.ui.home.FaultDetailActivity;
import com.torverel.libpv.ui.main.MainActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Today's date at the given hour with minutes and seconds zeroed, so records land at known
     * times of the current day.
     */
    private static Calendar today(int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        return time;
    }

    /** The History tab of the main screen on a device that serves these files, and the row tapped. */
    private static MainActivity history(DeviceStandIn device, int row) {
        MainActivity main = PvScreens.main(device, 2);
        // The third tab of the indicator is History.
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(2));
        DeviceSession.tapRow((RecyclerView) main.findViewById(R.id.rv_history), row);
        return main;
    }

    @Test
    public void historyListsItsEntries() {
        MainActivity main = PvScreens.main(PvScreens.inverter(), 2);
        // The entries appear in this order; history(row) taps by these positions, 0 to 2.
        assertEquals(Arrays.asList("Event record", "Fault record", "Generation record"),
                texts(main.findViewById(R.id.rv_history)));
    }

    @Test
    public void eventRecordsDownloadAndFilterByDate() {
        // Two records fall on today and one on yesterday at 10:00; each has six time fields and
        // one two-byte value.
        Calendar yesterday = today(10);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // the first event of the day is stamped at midnight exactly
        byte[] file = ByteUtils.concatAll(record(today(0), 6, 2, 1), record(today(9), 6, 2, 2), record(yesterday, 6, 2, 1));
        // Key 32 is the function select value for which the device serves this file.
        MainActivity main = history(PvScreens.serving(PvScreens.inverter(), Collections.singletonMap(32, file)), 0);

        EventRecordActivity events = opened(main, EventRecordActivity.class);
        PvScreens.allow();
        // The list starts filtered to today, so two of the three records count.
        assertEquals("Event record(2)", text(events, R.id.tv_comm_title_center));
        List<String> shown = texts(events.findViewById(R.id.rv_fault_list));
        // Indices 0 and 2 are compared, skipping the text between them.
        assertEquals(Arrays.asList("Event stopped", "Event started"), Arrays.asList(shown.get(0), shown.get(2)));

        DeviceSession.click(events.findViewById(R.id.ll_start_date));
        PvScreens.pick(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
        // Moving the start date back to yesterday takes in the third record.
        assertEquals("Event record(3)", text(events, R.id.tv_comm_title_center));
    }

    @Test
    public void faultRecordsDownloadAndOpenTheirDetail() {
        byte[] file = record(today(7), 6, 2, 2);
        MainActivity main = history(PvScreens.serving(PvScreens.inverter(), Collections.singletonMap(16, file)), 1);

        FaultRecordActivity faults = opened(main, FaultRecordActivity.class);
        PvScreens.allow();
        RecyclerView list = faults.findViewById(R.id.rv_fault_list);
        assertEquals(1, list.getAdapter().getItemCount());
        DeviceSession.tapRow(list, 0);
        // The record's value leads to the fault named Grid overvoltage in the detail title.
        assertEquals("Grid overvoltage", text(opened(faults, FaultDetailActivity.class), R.id.tv_comm_title_center));
    }

    private static final int RATED_POWER = 1561, DATA_FORMAT = 1401;

    /** The generation records on a device that serves these files, on its period page. */
    private static GenerateRecordActivity generation(DeviceStandIn device, Map<Integer, byte[]> files) {
        // The rated power register is set so the day page can turn percent values into kW.
        GenerateRecordActivity records = opened(history(PvScreens.serving(device.input(RATED_POWER, 100), files), 2),
                GenerateRecordActivity.class);
        PvScreens.allow();
        return records;
    }

    private static List<Float> bars(GenerateRecordActivity records) {
        ((ViewPager) records.findViewById(R.id.vp_pages)).setCurrentItem(1);
        PvScreens.settle(500);
        PvScreens.allow();
        // Fragment 1 is taken as pager page 1, and the bars come from its first data set.
        BarChart chart = (BarChart) records.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.chart_trend);
        List<Float> bars = new ArrayList<>();
        for (BarEntry entry : chart.getData().getDataSets().get(0).getValues()) {
            bars.add(entry.getY());
        }
        return bars;
    }

    @Test
    public void generationRecordsShowTheDayCurveAndTheYieldBars() {
        long[] percents = new long[90];
        // Ninety values cycle from 0 to 59, so the highest is 59, and it occurs once, at i = 59.
        for (int i = 0; i < 90; i++) {
            percents[i] = i % 60;
        }
        Map<Integer, byte[]> files = new HashMap<>();
        // The day file has three time fields and one byte per value; the period file has two time
        // fields and four-byte values.
        files.put(0x60, record(today(0), 3, 1, percents));
        files.put(0x70, record(today(0), 2, 4, 123, 0, 456));
        GenerateRecordActivity records = generation(PvScreens.inverter(), files);

        View day = records.getSupportFragmentManager().getFragments().get(0).getView();
        // The curve holds one point more than the 90 values, while the list shows one row per
        // value.
        assertEquals(91, ((LineChart) day.findViewById(R.id.chart_trend)).getData().getDataSets().get(0).getValues().size());
        assertEquals(90, ((RecyclerView) day.findViewById(R.id.rv_generate)).getAdapter().getItemCount());
        // 59% of the rated 10.0 kW
        assertEquals("Max power:5.9kW", ((TextView) day.findViewById(R.id.tv_max_power)).getText().toString());

        // Yield values are shown in tenths: 123 becomes 12.3 and 456 becomes 45.6.
        assertEquals(Arrays.asList(12.3f, 0f, 45.6f), bars(records));
    }

    @Test
    public void yieldBarsPlotDecimalValuesOfTextRecords() {
        String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(new Date());
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(0x60, (date + ",10,20\n").getBytes());
        files.put(0x70, (month + ",12.5,3\n").getBytes());
        // a device without the data format register sends its records as text
        GenerateRecordActivity records = generation(PvScreens.inverter().refuse(DATA_FORMAT, 2), files);

        // Text values are scaled the same way: 12.5 gives 1.25 and 3 gives 0.3.
        assertEquals(Arrays.asList(1.25f, 0.3f), bars(records));
    }

    @Test
    public void aRatedPowerThatCannotBeReadEndsTheDayDownload() {
        // The rated power read is refused, so the download stops before its next step.
        DeviceStandIn device = PvScreens.inverter().refuse(RATED_POWER, 2);
        generation(device, Collections.<Integer, byte[]>emptyMap());

        int formatWrites = 0;
        for (byte[] frame : device.getWrites()) {
            // a write (0x10) of the data format register, the download's next step
            if (frame.length > 4 && frame[1] == 0x10 && ((frame[2] & 0xFF) << 8 | frame[3] & 0xFF) == DATA_FORMAT - 1) {
                formatWrites++;
            }
        }
        assertEquals(0, formatWrites);
        // The failed read is reported to the user as a toast.
        assertTrue(ShadowToast.showedToast("Record read failure"));
    }
}
