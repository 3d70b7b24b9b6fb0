package com.torverel.sunaccess.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import android.view.View;

import com.karumi.dexter.DexterActivity;
import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.sunaccess.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStandIn;

/**
 * Test fixture: a phone with Bluetooth on, the location permission given and location on; a
 * device stand-in near it, seeded with what the start reads; and the start screen connected to it.
 */
public final class DeviceSession {

    /** Registers of this project's agreement data (src/main/data/ble_agreement.sql). */
    public static final int SN = 1001, COMM_KEY = 1501, MODEL = 1511, PV_STATUS = 3001, ES_STATUS = 5001;

    private DeviceSession() {
    }

    public static DeviceStandIn device(String name, String address) {
        return new DeviceStandIn(name, address, AESUtils.getInstance().getPublicAES128Password())
                .commKey(COMM_KEY, new byte[16]);
    }

    public static DeviceStandIn pvInverter() {
        return device("SG-A2104000001", "02:00:00:00:00:01").holdingText(SN, 10, "A2104000001")
                .inputText(MODEL, 8, "SG125KHV").input(PV_STATUS, 0);
    }

    public static DeviceStandIn storageInverter() {
        return device("EXAMPLEPOWER-E2105000001", "02:00:00:00:00:02").holdingText(SN, 10, "E2105000001")
                .inputText(MODEL, 8, "SH5K").input(ES_STATUS, 0);
    }

    public static DeviceStandIn plcBox() {
        return device("SN-P2106000001", "02:00:00:00:00:03");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap as a user makes it: the app's fast-click filter, which keeps the time of the last tap
     * in a static field, sees it as well apart from the tap before.
     */
    public static void click(View view) {
        ScreenSteps.allowNextTap();
        view.performClick();
        idle();
    }

    public static void phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Dexter asks through a screen of its own, which a phone shows; this one shows it. */
    public static void givePermissions() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            }
        }
        idle();
    }

    public static SplashActivity startScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        givePermissions();
        return splash;
    }

    public static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        click(list.getChildAt(position));
    }

    /** The start screen, connected to the device, at its login. */
    public static SplashActivity connect(DeviceStandIn device) {
        phoneReady();
        SplashActivity splash = startScreen();
        device.advertise();
        idle();
        tapRow((RecyclerView) splash.findViewById(R.id.rv_devices), 0);
        return splash;
    }

    /** The step that a successful login leads to, at the given user level; the screen it opens. */
    public static Intent behindLogin(SplashActivity splash, int level) {
        AppPreferences.getInstance(splash).putInt("sunaccess_user_level", level);
        splash.onLoginSuccess();
        return shadowOf(splash).getNextStartedActivity();
    }
}
