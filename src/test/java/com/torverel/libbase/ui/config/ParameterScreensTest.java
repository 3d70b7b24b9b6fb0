package com.torverel.libbase.ui.config;

import static com.torverel.libbase.ScreenSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;

import com.bigkoo.pickerview.view.WheelTime;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.karumi.dexter.DexterActivity;
import com.torverel.libbase.ui.ScanQRCodeActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libpv.PvScreens;
import com.torverel.resourcelib.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.TimeZone;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ParameterScreensTest {

    private final DeviceStandIn device = PvScreens.inverter();

    /**
     * A PV inverter connected, behind the login at the level that the More row asks for, on the
     * categories of that row: "Advanced settings" (senior) or "More parameters" (developer).
     */
    private CategoryListActivity categories(String row, int level) {
        return PvScreens.fromMore(PvScreens.main(device, level), row, CategoryListActivity.class);
    }

    /** Taps a category and opens the screen it starts. */
    private static ParamListActivity open(CategoryListActivity categories, String name) {
        ScreenSteps.tapRow((RecyclerView) categories.findViewById(R.id.rv_list), name);
        // Robolectric records the started intent but does not start it, so the parameter list is
        // built from that intent.
        Intent opened = shadowOf(categories).getNextStartedActivity();
        ParamListActivity activity = Robolectric.buildActivity(ParamListActivity.class, opened).setup().get();
        // Lets the register reads that the list starts complete before any rows are checked.
        DeviceSession.idle();
        return activity;
    }

    @Test
    public void categoriesShowWhatTheirRegistersShowOnEachPull() {
        // Input 1601 decides whether the grouped category shows; holding 1101 seeds the active
        // power limit, 123 shown as 12.3%.
        device.input(1601, 1).holding(1101, 123);
        CategoryListActivity activity = categories("Advanced settings", 3);
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // the grouped parameters show while register 1601 reads 1, and a pull reads it anew
        assertEquals(Arrays.asList("Pv reactive regulation", "Active param", "Grouped parameters"), rows(list));
        device.input(1601, 0);
        PvScreens.pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        assertEquals(Arrays.asList("Pv reactive regulation", "Active param"), rows(list));
        // 1601 is set back to 1 and pulled again, so "Grouped parameters" is listed before it is
        // tapped.
        device.input(1601, 1);
        PvScreens.pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));

        // a category of sections opens the parameter list too
        ParamListActivity grouped = open(activity, "Grouped parameters");
        assertEquals(Arrays.asList("Parameter group", "Active power limit=12.3%"),
                rows((RecyclerView) grouped.findViewById(R.id.rv_list)));
    }

    /**
     * Compares each recorded frame as spaced hex against a prefix. "01 03 03 E8 00 0A" has start
     * 0x03E8 = 1000 and count 10, the SN registers 1001 to 1010 given 0-based. "01 03 04 56 00 0C"
     * has start 1110 and count 12, that is 1111 to 1122.
     */
    private boolean wrote(String frame) {
        for (byte[] write : device.getWrites()) {
            if (ByteUtils.bytesToSpacedHex(write).startsWith(frame)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theListReadsInBlocksAndEachEditKindWritesTheDeviceAndReadsBack() {
        // Pairs of words seed the rows: 12345 shows as 123.45kWh, 1 as Grid and 85 as off, and
        // 1117 to 1119 hold the year, month and day.
        device.holding(1111, 0, 12345).holding(1113, 0, 1).holding(1115, 0, 85).holding(1117, 2021, 5, 6);
        ParamListActivity activity = open(categories("More parameters", 4), "General parameters");
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // the phone's time zone first, then the SN block and the block of 1111 to 1122
        assertEquals(TimeZone.getDefault().getRawOffset() / 3600000 & 0xFFFF, device.holdingWord(1011));
        assertTrue(wrote("01 03 03 E8 00 0A") && wrote("01 03 04 56 00 0C"));
        assertEquals(Arrays.asList("Energy limit=123.45kWh", "Work mode=Grid", "Fan switch=off", "SN=A2104000001",
                "Commission date=2021-05-06", "Reset counters=", "Device time=Param uninitialized"), rows(list));

        ScreenSteps.tapRow(list, "Energy limit");
        ScreenSteps.enter("500.5");
        ScreenSteps.tapRow(list, "Work mode");
        ScreenSteps.pick(1);
        ScreenSteps.toggle(list, "Fan switch");
        ScreenSteps.tapRow(list, "SN");
        ScreenSteps.enter("A2104000002");
        String submit = activity.getString(R.string.I18N_COMMON_DETERMINE);
        ScreenSteps.tapRow(list, "Commission date");
        ScreenSteps.pickTime(submit, 2022, 7, 8);
        ScreenSteps.tapRow(list, "Device time");
        ScreenSteps.pickTime(submit, 2021, 1, 1, 0, 0, 0);
        ScreenSteps.tapRow(list, "Reset counters");
        ScreenSteps.confirm();

        // 500.5 is stored with two decimals as 50050. Choice 1 writes 2, and turning the fan on
        // writes 170 where off was 85.
        assertEquals(50050, device.holdingWord(1112));
        assertEquals(2, device.holdingWord(1114));
        assertEquals(170, device.holdingWord(1116));
        assertEquals("A2104000002", device.holdingText(1001, 10));
        // Writing the SN also makes the new SN the app's pending address.
        assertEquals("A2104000002", BaseApp.getInstance().getPendingAddress());
        assertEquals(Arrays.asList(2022, 7, 8), Arrays.asList(device.holdingWord(1117), device.holdingWord(1118), device.holdingWord(1119)));
        // Device time is seconds from 2000-01-01 UTC to the picked local time, split into a high
        // word at 1121 and a low word at 1122.
        long seconds = LocalDateTime.of(2021, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
                - LocalDateTime.of(2000, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);
        assertEquals(seconds, (long) device.holdingWord(1121) << 16 | device.holdingWord(1122));
        assertEquals(1, device.holdingWord(1120));
        assertEquals(Arrays.asList("Energy limit=500.50kWh", "Work mode=Off grid", "Fan switch=on", "SN=A2104000002",
                "Commission date=2022-07-08", "Reset counters=", "Device time=2021-01-01 00:00:00"), rows(list));
    }

    @Test
    public void theDeviceTimeSetInSummerTimeIsWrittenAndShownAsPicked() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // Both the default zone and the picker's own format zone are changed. The try/finally
        // restores them, so later tests keep their own zone.
        TimeZone.setDefault(berlin);
        // the picker reads its wheels in the zone that the app started in: on this phone, Berlin too
        WheelTime.dateFormat.setTimeZone(berlin);
        try {
            ParamListActivity activity = open(categories("More parameters", 4), "General parameters");
            RecyclerView list = activity.findViewById(R.id.rv_list);
            ScreenSteps.tapRow(list, "Device time");
            ScreenSteps.pickTime(activity.getString(R.string.I18N_COMMON_DETERMINE), 2021, 7, 1, 12, 0, 0);
            // Berlin is UTC+2 in July, so the picked 12:00 counts as 10:00 UTC in the stored
            // seconds.
            long seconds = LocalDateTime.of(2021, 7, 1, 12, 0).atZone(berlin.toZoneId()).toEpochSecond()
                    - LocalDateTime.of(2000, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);
            assertEquals(seconds, (long) device.holdingWord(1121) << 16 | device.holdingWord(1122));
            // The row shows 12:00 as picked, with no one-hour shift from summer time.
            assertEquals("Device time=2021-07-01 12:00:00", rows(list).get(6));
        } finally {
            TimeZone.setDefault(zone);
            WheelTime.dateFormat.setTimeZone(zone);
        }
    }

    @Test
    public void oneKeySavesTheShownValuesAndWritesThemBack() {
        device.holding(1101, 123, 1);
        CategoryListActivity categories = categories("Advanced settings", 3);
        ParamListActivity activity = open(categories, "Active param");
        // the energy limit needs a developer
        assertEquals(Arrays.asList("Active power limit=12.3%", "Active power switch=on"),
                rows((RecyclerView) activity.findViewById(R.id.rv_list)));
        // The one-key panel is hidden while the shown values match those on the device.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_one_key_set).getVisibility());
        // The title's right action saves the values shown now: 123 and 1.
        DeviceSession.click(activity.findViewById(com.elmelin.widget.navigationbar.R.id.tv_comm_title_right));

        // After the device values change and the list is reopened, the panel appears, and one key
        // writes the saved 123 and 1 back.
        device.holding(1101, 500, 0);
        activity = open(categories, "Active param");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_one_key_set).getVisibility());
        DeviceSession.click(activity.findViewById(R.id.btn_one_key_set));
        assertEquals(Arrays.asList(123, 1), Arrays.asList(device.holdingWord(1101), device.holdingWord(1102)));
        assertEquals(Arrays.asList("Active power limit=12.3%", "Active power switch=on"),
                rows((RecyclerView) activity.findViewById(R.id.rv_list)));
    }

    @Test
    public void theSnDialogScansAQrCodeAndWritesTheScannedSn() {
        ParamListActivity activity = open(categories("More parameters", 4), "General parameters");
        ScreenSteps.tapRow((RecyclerView) activity.findViewById(R.id.rv_list), "SN");
        // Camera permission is granted first, and Dexter's permission activity is built from its
        // intent so that the permission check completes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceSession.click(ScreenSteps.dialog().findViewById(R.id.iv_scan));
        Robolectric.buildActivity(DexterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        DeviceSession.idle();
        // the scanner, reached through its ARouter path
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
        ImageView flash = scanner.findViewById(R.id.capture_flash);
        // Each tap on the flash toggles its icon between on and off.
        DeviceSession.click(flash);
        assertEquals(R.mipmap.libblebase_icon_flashlight_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        DeviceSession.click(flash);
        assertEquals(R.mipmap.libblebase_icon_flashlight_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // in a run the camera sees nothing: the code comes in through the scanner's result callback
        scanner.handleResult(new Result("https://example.com/device?sn=A2104000003&type=SG125HV", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());

        // Robolectric does not deliver results, so the scanner's result code and intent are handed
        // back to the list by hand.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ScreenSteps.confirm();
        // The SN written is the sn value from the scanned text.
        assertEquals("A2104000003", device.holdingText(1001, 10));
    }

    @Test
    public void theScannerListensToTheLightOnlyWhileItShows() {
        // A light sensor is added so the scanner has one to register with.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<ScanQRCodeActivity> scanner = Robolectric.buildActivity(ScanQRCodeActivity.class).setup();
        // One listener is present after setup, none after pause and one again after resume.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        scanner.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        scanner.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }
}
