/*
 * Drives the start screen through scanning, connecting, login and what follows it. Tests ready the
 * phone with DeviceSession.phoneReady, let device objects advertise, and connect through
 * DeviceSession.connect, which taps the first listed row. Screens started for a result get their
 * results back through receiveResult, which shows where the flow goes next. Outcomes are read from
 * the stored user level, the device-kind flags in AppPreferences, the visible views and the
 * toasts.
 */
package com.torverel.sunaccess.ui.login;

import static com.torverel.libpv.PvScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libplc.uiPage.BatteryBoardDetailActivity;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static int level() {
        // Reads the same preference key that DeviceSession.behindLogin writes.
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getInt("sunaccess_user_level");
    }

    @Test
    public void scanListsOnlySupportedDevicesWithTheirCount() {
        DeviceSession.phoneReady();
        DeviceStandIn inverter = DeviceSession.pvInverter();
        DeviceStandIn other = DeviceSession.device("HEADSET-1", "02:00:00:00:00:09");
        SplashActivity splash = DeviceSession.startScreen();
        inverter.advertise();
        other.advertise();
        // The inverter advertises twice and the headset once, yet the count stays 1: a repeated
        // advertisement adds no row, and the headset is not listed.
        inverter.advertise();
        DeviceSession.idle();

        assertEquals("Nearby devices(1)", text(splash, R.id.tv_nearby));
        assertEquals(1, ((RecyclerView) splash.findViewById(R.id.rv_devices)).getAdapter().getItemCount());
    }

    @Test
    public void bluetoothToggleAsksForBluetoothThenScansAndRescanFindsLateDevices() {
        DeviceSession.phoneReady();
        // Bluetooth is switched off after phoneReady switched it on, so the toggle has to ask for
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashActivity splash = DeviceSession.startScreen();
        DeviceSession.click(splash.findViewById(R.id.iv_bluetooth));
        Intent asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is on before the OK result arrives, so the screen starts scanning and asks
        // for permissions again.
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null);
        DeviceSession.givePermissions();
        assertFalse(splash.findViewById(R.id.btn_rescan).isEnabled());
        // Rescan stays disabled while the scan runs and is enabled again once 11 seconds of looper
        // time have passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(splash.findViewById(R.id.btn_rescan).isEnabled());

        // This device is made after the first scan has ended and advertises only once the rescan
        // is running.
        DeviceStandIn late = DeviceSession.pvInverter();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DeviceSession.click(splash.findViewById(R.id.btn_rescan));
        DeviceSession.givePermissions();
        late.advertise();
        DeviceSession.idle();
        assertEquals("Nearby devices(1)", text(splash, R.id.tv_nearby));
    }

    @Test
    public void connectReadsTheDeviceAndOffersTheLogin() {
        // the SN register holds another SN than the Bluetooth name: the login shows the one read
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter().holdingText(DeviceSession.SN, 10, "A2104000009"));

        BaseApp app = BaseApp.getInstance();
        assertTrue(app.getBluetooth().isConnected());
        // The link runs at an MTU of 230, and the pending address comes from the SN register, not
        // from the Bluetooth name.
        assertEquals(230, app.getMtu());
        assertEquals("A2104000009", app.getPendingAddress());
        assertEquals("SG125HV", app.getUserId());
        assertFalse(AppPreferences.getInstance(splash).getBoolean("supportCommEncrypt"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_login).getVisibility());
        assertEquals("A2104000009", text(splash, R.id.tv_device));
    }

    @Test
    public void aCommKeyEncryptsTheFramesAfterIt() {
        byte[] raw = new byte[16];
        // Only the first byte of the 16-byte key is set; with this key the encrypted-frame flag is
        // stored, and the SN is still read.
        raw[0] = 0x5A;
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter().commKey(DeviceSession.COMM_KEY, raw));

        assertTrue(AppPreferences.getInstance(splash).getBoolean("supportCommEncrypt"));
        // the SN came through the AES frame form
        assertEquals("A2104000001", BaseApp.getInstance().getPendingAddress());
    }

    @Test
    public void loginRefusesEveryInput() {
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter());
        ((EditText) splash.findViewById(R.id.et_user_name)).setText("admin");
        ((EditText) splash.findViewById(R.id.et_password)).setText("admin");
        // For this input a toast names the failure, no level is stored and no screen is started.
        DeviceSession.click(splash.findViewById(R.id.btn_login));

        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, level());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void behindTheLoginThePvStatusPicksInitializationOrTheMainScreen() {
        // PV_STATUS 0x1111 sends the login to InitializationActivity and marks the device as a
        // string inverter.
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter().input(DeviceSession.PV_STATUS, 0x1111));
        // behindLogin stores level 2 and calls onLoginSuccess directly, so the next started screen
        // is the one this status chooses.
        Intent opened = DeviceSession.behindLogin(splash, 2);

        assertEquals(com.torverel.libpv.ui.main.InitializationActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(AppPreferences.getInstance(splash).getBoolean("stringInverter"));
        assertFalse(AppPreferences.getInstance(splash).getBoolean("storageEnergyInverter"));
        // An OK result from initialization leads on to the PV main screen.
        shadowOf(splash).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals(com.torverel.libpv.ui.main.MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void behindTheLoginAStorageInverterOpensItsMainScreen() {
        // The storage inverter seeds ES_STATUS instead of PV_STATUS; it opens the storage main
        // screen, with the two flags the other way round.
        SplashActivity splash = DeviceSession.connect(DeviceSession.storageInverter());
        Intent opened = DeviceSession.behindLogin(splash, 2);

        assertEquals(com.torverel.libes.ui.main.MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(AppPreferences.getInstance(splash).getBoolean("storageEnergyInverter"));
        assertFalse(AppPreferences.getInstance(splash).getBoolean("stringInverter"));
    }

    @Test
    public void behindTheLoginAPlcBoxOpensItsScreen() {
        // The PLC box holds no SN, model or status registers, yet the login still leads to the
        // battery board screen.
        SplashActivity splash = DeviceSession.connect(DeviceSession.plcBox());
        Intent opened = DeviceSession.behindLogin(splash, 2);

        assertEquals(BatteryBoardDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(AppPreferences.getInstance(splash).getBoolean("stringInverter"));
    }

    @Test
    public void mainScreenResultOkReturnsToTheScanAndCanceledExits() {
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter());
        Intent main = DeviceSession.behindLogin(splash, 2);

        // RESULT_OK from the main screen drops the link, hides the login and starts a new scan,
        // whose permission requests are answered here; RESULT_CANCELED then finishes the start
        // screen.
        shadowOf(splash).receiveResult(main, Activity.RESULT_OK, null);
        DeviceSession.givePermissions();
        assertFalse(BaseApp.getInstance().getBluetooth().isConnected());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_login).getVisibility());
        assertFalse(splash.isFinishing());

        shadowOf(splash).receiveResult(main, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() {
        DeviceSession.phoneReady();
        SplashActivity splash = DeviceSession.startScreen();
        splash.onBackPressed();
        // Back shows an AlertDialog: its negative button keeps the screen open and its positive
        // button finishes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        DeviceSession.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(splash.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.onBackPressed();
        DeviceSession.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLostLinkIsToldAndTheLoginGoes() {
        DeviceStandIn inverter = DeviceSession.pvInverter();
        SplashActivity splash = DeviceSession.connect(inverter);
        // Dropping the link from the device side makes the screen show a toast, hide the login and
        // leave the app's Bluetooth disconnected.
        inverter.disconnect();
        DeviceSession.idle();

        assertTrue(ShadowToast.showedToast("Bluetooth disconnected"));
        assertEquals(View.GONE, splash.findViewById(R.id.ll_login).getVisibility());
        assertFalse(BaseApp.getInstance().getBluetooth().isConnected());
    }

    @Test
    public void aNewLanguageClosesTheLinkAndTheScreens() {
        SplashActivity splash = DeviceSession.connect(DeviceSession.pvInverter());
        // The default locale is shared by the whole process, so it is set back to English in
        // finally; later tests compare English texts.
        Locale.setDefault(Locale.GERMAN);
        try {
            ((MainApplication) RuntimeEnvironment.getApplication()).onConfigurationChanged(new Configuration());
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }

        // A configuration change under a new locale makes the application drop the link and finish
        // the open start screen.
        assertFalse(BaseApp.getInstance().getBluetooth().isConnected());
        assertTrue(splash.isFinishing());
    }
}
