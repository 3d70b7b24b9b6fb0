package com.torverel.libes.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.MainActivity;
import com.torverel.libpv.ui.home.FaultDetailActivity;
import com.torverel.libpv.ui.home.OnlineFaultActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void homePollsTheDeviceDrawsTheDayAndTheAlarmOpensTheOnlineFaults() {
        Calendar today = Calendar.getInstance();
        // The clock is set to 12:30 today, which bounds how far the day curve is drawn.
        DeviceStandIn device = DeviceSession.storageInverter()
                .holding(EsSession.DATE, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                        today.get(Calendar.DAY_OF_MONTH), 12, 30, 0)
                .input(EsSession.HOME, new int[25])
                .input(EsSession.HOME, 0, 25).input(EsSession.HOME + 15, 0, 123, 0, 45).input(EsSession.HOME + 23, 0, 402)
                .input(EsSession.CURVES, new int[240]).input(EsSession.CURVES, 10, 20).input(EsSession.CURVES + 120, 5)
                .input(EsSession.LATEST_FAULT, 2024, 5, 6, 11, 0, 0, 4001);
        MainActivity main = EsSession.open(MainActivity.class, EsSession.behindLogin(device, 2));

        String shown = EsSession.shown(main.findViewById(R.id.vp_pages));
        // Each home value is two words, high first, in tenths: 0,25 at HOME gives 2.5, and 0,123
        // and 0,45 at HOME+15 and HOME+17 give 12.3 and 4.5.
        assertTrue(shown, shown.contains("|2.5|12.3|4.5|"));
        assertTrue(shown, shown.contains("Alarm running"));
        CombinedChart chart = main.findViewById(R.id.chart_trend);
        // points every 12 minutes from 00:00 up to the device's 12:30
        assertEquals(63, chart.getData().getDataSets().get(0).getValues().size());
        // CURVES+1 holds 20, and CURVES+120, the start of the second series, holds 5.
        assertEquals(20f, chart.getData().getDataSets().get(0).getValues().get(1).getY(), 0f);
        assertEquals(5f, chart.getData().getDataSets().get(1).getValues().get(0).getY(), 0f);

        DeviceSession.click(main.findViewById(R.id.iv_icon));
        Intent faults = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineFaultActivity.class.getName(), faults.getComponent().getClassName());
        OnlineFaultActivity online = EsSession.open(OnlineFaultActivity.class, faults);
        DeviceSession.tapRow((RecyclerView) online.findViewById(R.id.rv_fault_list), 0);
        FaultDetailActivity detail = EsSession.open(FaultDetailActivity.class, shadowOf(online).getNextStartedActivity());
        shown = EsSession.shown(detail.getWindow().getDecorView());
        // The latest fault's 4001 opens as Battery overvoltage with its solution text.
        assertTrue(shown, shown.contains("Battery overvoltage|") && shown.contains("Battery overvoltage solution"));
    }

    @Test
    public void aFailedFaultCountReadLetsTheNextPullRead() {
        // Only the login is needed here; the online fault screen is opened directly afterwards.
        EsSession.behindLogin(EsSession.device(), 2);
        // the unit protocol's fault count, which this device's data lack
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("app_protocol_number", true);
        OnlineFaultActivity online = EsSession.open(OnlineFaultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OnlineFaultActivity.class));

        SwipeRefreshLayout swipe = online.findViewById(R.id.swipe_container);
        // The failed count read must leave the spinner off and the swipe's tag at false, so a
        // later pull can read again.
        assertFalse(swipe.isRefreshing());
        assertEquals(false, swipe.getTag());
    }
}
