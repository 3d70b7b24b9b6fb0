package com.torverel.libes.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.MainActivity;
import com.torverel.libpv.ui.home.FaultDetailActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Records are stamped with today's date so they fall inside the screens' default date range.
     */
    private static final Calendar TODAY = Calendar.getInstance();
    private static final int YEAR = TODAY.get(Calendar.YEAR), MONTH = TODAY.get(Calendar.MONTH) + 1,
            DAY = TODAY.get(Calendar.DAY_OF_MONTH);

    /** The History page's row, tapped as a user taps it: the screen that it opens. */
    private static Intent historyRow(DeviceStandIn device, int row) {
        // After a level 2 login, tab 2 of MainActivity is the History page; rows 0, 1 and 2 of its
        // list open the event, fault and charge screens, as the tests below use them.
        MainActivity main = EsSession.open(MainActivity.class, EsSession.behindLogin(device, 2));
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(2));
        DeviceSession.tapRow((RecyclerView) main.findViewById(R.id.rv_history), row);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String title(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void eventRecordsDownloadAndFilterByDate() {
        DeviceStandIn device = EsSession.device();
        EsSession.serves(device, 32, ByteUtils.concatAll(
                EsSession.record(new int[]{YEAR - 1, MONTH, DAY, 10, 0, 0}, 2, 4101),
                EsSession.record(new int[]{YEAR, MONTH, DAY, 8, 0, 0}, 2, 4101),
                EsSession.record(new int[]{YEAR, MONTH, DAY, 9, 0, 0}, 2, 4102)));
        EventRecordActivity events = EsSession.open(EventRecordActivity.class, historyRow(device, 0));

        // The app has written data format 1 to the device; the charge tests answer that same write
        // by setting the register back to 0.
        assertEquals(1, device.holdingWord(EsSession.DATA_FORMAT));
        // Only the two records of today pass the default date filter; the year-old one is left
        // out.
        assertEquals("Event record(2)", title(events));
        String shown = EsSession.shown(events.findViewById(R.id.rv_fault_list));
        assertTrue(shown, shown.contains("Event device started") && shown.contains("Event device stopped"));

        DeviceSession.click(events.findViewById(R.id.ll_start_date));
        // Moving the start date's year wheel back one year brings the old record in, so the count
        // goes from 2 to 3.
        EsSession.pick(0, YEAR - 1);
        assertEquals("Event record(3)", title(events));
    }

    @Test
    public void faultRecordsDownloadAndOpenTheirDetail() {
        DeviceStandIn device = EsSession.device();
        // Fault records are selected with 16; the 8:00 record holds 4001 and the 9:00 record holds
        // 4002.
        EsSession.serves(device, 16, ByteUtils.concatAll(
                EsSession.record(new int[]{YEAR, MONTH, DAY, 8, 0, 0}, 2, 4001),
                EsSession.record(new int[]{YEAR, MONTH, DAY, 9, 0, 0}, 2, 4002)));
        FaultRecordActivity faults = EsSession.open(FaultRecordActivity.class, historyRow(device, 1));

        assertEquals("Fault record(2)", title(faults));
        // Row 0 is the 9:00 record, whose detail must name Grid loss.
        DeviceSession.tapRow((RecyclerView) faults.findViewById(R.id.rv_fault_list), 0);
        Intent detail = shadowOf(faults).getNextStartedActivity();
        assertEquals(FaultDetailActivity.class.getName(), detail.getComponent().getClassName());
        // newest first
        assertEquals("Grid loss", ((Fault) detail.getSerializableExtra("fault")).getName());
    }

    @Test
    public void aFaultDownloadLeftMidwayFinishesOnReturn() {
        DeviceStandIn device = EsSession.device();
        EsSession.serves(device, 16, EsSession.record(new int[]{YEAR, MONTH, DAY, 8, 0, 0}, 2, 4001));
        ActivityController<FaultRecordActivity> faults =
                Robolectric.buildActivity(FaultRecordActivity.class, historyRow(device, 1)).setup();

        // the user goes to another screen while the download runs, and comes back later
        faults.pause();
        EsSession.settle(2);
        faults.resume();
        EsSession.settle(2);
        assertEquals("Fault record(1)", title(faults.get()));
    }

    @Test
    public void chargeAndDischargeRecordsShowTheDayAndThePeriods() {
        // the device keeps its records as text (data format 0)
        DeviceStandIn device = EsSession.device().input(EsSession.RATED_POWER, 50)
                .whenWritten(EsSession.DATA_FORMAT, (d, address, value) -> d.holding(address, 0));
        // Each value written to function select gets its own CSV: 209 and 210 feed the day page's
        // charge and discharge series, 211 and 212 the period page's, and 213 is empty.
        EsSession.serves(device,
                209, csv(YEAR + "-05-06,10,20"), 210, csv(YEAR + "-05-06,4,0"),
                211, csv(YEAR + "-05,1.5,20"), 212, csv(YEAR + "-05,2.5,30"),
                213, new byte[0], 214, csv(YEAR + ",7"));
        GenerateRecordActivity records = EsSession.open(GenerateRecordActivity.class, historyRow(device, 2));

        // the day: charge and discharge in kW of the rated 5.0 kW, every 12 minutes
        String shown = EsSession.shown(records.findViewById(R.id.vp_pages));
        // Day values are percentages of the rated power: 10 and 20 become 0.5 and 1.0 kW of
        // charge, and 4 and 0 become 0.2 and 0.0 of discharge, one row per 12-minute slot.
        assertTrue(shown, shown.contains("|00:00|0.5|0.2|00:12|1.0|0.0|"));

        ((ViewPager) records.findViewById(R.id.vp_pages)).setCurrentItem(1);
        EsSession.settle(2);
        LineChart period = (LineChart) ((ViewGroup) ((ViewPager) records.findViewById(R.id.vp_pages)).getChildAt(1))
                .findViewById(R.id.chart_trend);
        shown = EsSession.shown(records.findViewById(R.id.vp_pages));
        // Period values are tenths: charge 1.5 and 20 show as 0.15 and 2.0, and discharge 2.5 and
        // 30 as 0.25 and 3.0, on the first two day rows.
        assertTrue(shown, shown.contains("|05-01|0.15|0.25|05-02|2.0|3.0|"));
        assertEquals(0.15f, period.getData().getDataSets().get(0).getValues().get(0).getY(), 1e-6f);

        // no charge record of the months: nothing of the days' file is shown in its place
        DeviceSession.click(records.findViewById(R.id.btn_month));
        // Eight seconds lets the month view's downloads finish before the table is read.
        EsSession.settle(8);
        shown = EsSession.shown(records.findViewById(R.id.vp_pages));
        assertTrue(shown, !shown.contains("|0.15|"));
    }

    @Test
    public void theNextArrowPastTheLastDischargeRecordEmptiesTheTable() {
        DeviceStandIn device = EsSession.device().input(EsSession.RATED_POWER, 50)
                .whenWritten(EsSession.DATA_FORMAT, (d, address, value) -> d.holding(address, 0));
        // two days and two months of charge records, but one day and one month of discharge records
        EsSession.serves(device,
                209, csv(YEAR + "-05-06,10\n" + YEAR + "-05-07,10"), 210, csv(YEAR + "-05-06,4"),
                211, csv(YEAR + "-05,15\n" + YEAR + "-06,15"), 212, csv(YEAR + "-05,25"));
        GenerateRecordActivity records = EsSession.open(GenerateRecordActivity.class, historyRow(device, 2));
        ViewPager pages = records.findViewById(R.id.vp_pages);

        String shown = EsSession.shown(pages.getChildAt(0));
        assertTrue(shown, shown.contains("|00:00|"));
        // The next day has a charge record but no discharge record, and stepping to it must take
        // the 00:00 row out of the table.
        DeviceSession.click(pages.getChildAt(0).findViewById(R.id.iv_next));
        shown = EsSession.shown(pages.getChildAt(0));
        assertTrue(shown, !shown.contains("|00:00|"));

        pages.setCurrentItem(1);
        EsSession.settle(2);
        shown = EsSession.shown(pages.getChildAt(1));
        assertTrue(shown, shown.contains("|05-01|"));
        // The same holds on the period page: the next month has charge data only, so its first day
        // row must go.
        DeviceSession.click(pages.getChildAt(1).findViewById(R.id.iv_next));
        shown = EsSession.shown(pages.getChildAt(1));
        assertTrue(shown, !shown.contains("|05-01|"));
    }

    /**
     * A trailing newline ends the last line, so each string becomes a complete UTF-8 CSV file.
     */
    private static byte[] csv(String line) {
        return (line + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
