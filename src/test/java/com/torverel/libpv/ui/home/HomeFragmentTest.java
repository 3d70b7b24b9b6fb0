package com.torverel.libpv.ui.home;

import static com.torverel.libpv.PvScreens.opened;
import static com.torverel.libpv.PvScreens.text;
import static com.torverel.libpv.PvScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.mikephil.charting.charts.CombinedChart;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.libpv.ui.main.MainActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static final int CLOCK = 2001, DAY_YIELD = 2966, POWER = 2994, NEW_TOTAL = 3011, PID = 3021,
            PID_CODE = 3022, CURVE = 3101, LATEST_FAULT = 1951, FAULT_COUNT = 6001;

    /** A PV inverter at 10:30 today by its clock, yielding and reporting the given status. */
    private static DeviceStandIn inverter(int status) {
        // The device clock gets today's date at 10:30:00, and the chart count below depends on
        // that time.
        Calendar today = Calendar.getInstance();
        // Ninety equal samples of 40. Only those up to the device's clock time reach the chart, as
        // the count below shows.
        int[] curve = new int[90];
        Arrays.fill(curve, 40);
        // NEW_TOTAL is two words read as one 32-bit value: 0x0001E240 is 123456, shown as 12345.6.
        // DAY_YIELD 253 shows as 25.3, and the POWER words 0 and 150 show as 15.0, so each is in
        // tenths.
        return DeviceSession.pvInverter().input(DeviceSession.PV_STATUS, status)
                .holding(CLOCK, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 10, 30, 0, 0, 0, 0)
                .input(NEW_TOTAL, 0x0001, 0xE240).input(DAY_YIELD, 253).input(POWER, 0, 150).input(PID, 0).input(CURVE, curve);
    }

    @Test
    public void homeShowsPowerYieldStatusAndCurveAndFollowsTheirChanges() {
        // 0x5500 is a status the screen shows as an alarm run with the status icon visible.
        DeviceStandIn device = inverter(0x5500);
        MainActivity main = PvScreens.main(device, 2);

        assertEquals("15.0", text(main, R.id.tv_power));
        assertEquals("25.3", text(main, R.id.tv_today_generate));
        assertEquals("12345.6", text(main, R.id.tv_total_generate));
        assertEquals("Pv status alarm run", text(main, R.id.tv_device_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_icon).getVisibility());
        assertEquals("Pid normal", text(main, R.id.tv_pid_status));
        // 05:00, then the 12-minute samples up to 10:24 by the device's clock
        CombinedChart chart = main.findViewById(R.id.chart_trend);
        // From 05:00 to 10:24 there are 324 / 12 = 27 twelve-minute steps. Adding the 05:00 point
        // itself gives 28 entries in the first data set.
        assertEquals(1 + 27, chart.getData().getDataSets().get(0).getValues().size());

        device.input(DAY_YIELD, 300).input(DeviceSession.PV_STATUS, 0);
        settle(2500);
        assertEquals("30.0", text(main, R.id.tv_today_generate));
        assertEquals("Pv status run", text(main, R.id.tv_device_status));
        // Status 0 is a plain run, so the alarm icon is GONE rather than merely invisible.
        assertEquals(View.GONE, main.findViewById(R.id.iv_icon).getVisibility());
    }

    @Test
    public void theStatusIconOpensTheOnlineFaultsAndAFaultItsDetail() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The latest fault carries this year's date with 03-04 and 05:06:07, which the detail
        // screen shows as year-03-04 05:06:07.
        MainActivity main = PvScreens.main(inverter(0x9100).input(LATEST_FAULT, year, 3, 4, 5, 6, 7, 2), 2);
        DeviceSession.click(main.findViewById(R.id.iv_icon));

        OnlineFaultActivity faults = opened(main, OnlineFaultActivity.class);
        RecyclerView list = faults.findViewById(R.id.rv_fault_list);
        // One latest fault gives exactly one row, and tapping row 0 opens the detail activity for
        // it.
        assertEquals(1, list.getAdapter().getItemCount());
        DeviceSession.tapRow(list, 0);

        FaultDetailActivity detail = opened(faults, FaultDetailActivity.class);
        assertEquals("Grid overvoltage", text(detail, R.id.tv_comm_title_center));
        assertEquals("Alarm level:Critical", text(detail, R.id.tv_fault_level));
        assertTrue(text(detail, R.id.tv_fault_time).endsWith(year + "-03-04 05:06:07"));
        assertEquals("Grid overvoltage solution", text(detail, R.id.tv_desc));
    }

    @Test
    public void anAbnormalPidLooksUpItsAlarmCode() {
        // A PID value of 8 shows as abnormal. Tapping the PID status then opens the detail for
        // alarm code 433, read from PID_CODE.
        MainActivity main = PvScreens.main(inverter(0).input(PID, 8).input(PID_CODE, 433), 2);
        assertEquals("Pid abnormal", text(main, R.id.tv_pid_status));
        DeviceSession.click(main.findViewById(R.id.tv_pid_status));
        settle(500);

        FaultDetailActivity detail = opened(main, FaultDetailActivity.class);
        assertEquals("Pid function abnormal", text(detail, R.id.tv_comm_title_center));
        assertEquals("Alarm ID:433", text(detail, R.id.tv_fault_id));
    }

    @Test
    public void aFailedFaultCountLeavesTheListFreeForTheNextPull() {
        DeviceStandIn device = inverter(0x9100).refuse(FAULT_COUNT, 2);
        MainActivity main = PvScreens.main(device, 2);
        // The preference is set after the main screen opens and before the fault list does.
        AppPreferences.getInstance(main).putBoolean("app_protocol_number", true);
        DeviceSession.click(main.findViewById(R.id.iv_icon));
        OnlineFaultActivity faults = opened(main, OnlineFaultActivity.class);

        // The write count before the pull is the baseline. A larger count afterwards shows the
        // pull still sent new requests after the failed load.
        int sent = device.getWrites().size();
        PvScreens.pull(faults.findViewById(R.id.swipe_container));
        assertTrue(device.getWrites().size() > sent);
    }
}
