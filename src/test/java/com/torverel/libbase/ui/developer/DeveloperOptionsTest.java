/*
 * Tests the developer options reached from the PV More menu once the developer flag is set and
 * external storage is mounted. It reads, edits and adds register options, checks that an
 * input-register switch stays read-only, and checks that a deleted group stays deleted when the
 * options reopen. Each test opens the group list, then the "Device parameters" items or the add
 * form, from the intents these screens start. Results are handed back by hand, and saved options
 * are checked in the AES-encrypted developer file.
 */
package com.torverel.libbase.ui.developer;

import static com.torverel.libbase.ScreenSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libpv.PvScreens;
import com.torverel.resourcelib.R;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    @Test
    public void registerOptionsAreReadEditedAndAdded() {
        // Seeds 1101 with 123, 1114 with 1 and 1116 with 85, read as 12.3%, Grid and off.
        DeviceStandIn device = DeviceSession.pvInverter().holding(1101, 123).holding(1113, 0, 1).holding(1115, 0, 85);
        DeveloperOptionActivity groups = Robolectric.buildActivity(DeveloperOptionActivity.class, developerOptions(device)).setup().get();
        DeviceSession.givePermissions();
        assertEquals(Arrays.asList("Device parameters"), rows((RecyclerView) groups.findViewById(R.id.rv_options)));

        OptionItemActivity options = deviceParameters(groups);
        RecyclerView items = options.findViewById(R.id.rv_options);
        assertEquals(Arrays.asList("Active power limit=12.3%", "Work mode=Grid", "Fan switch=off"), rows(items));

        // the range holds raw values: 0 to 1000 with base 0.1 is 0 to 100%
        ScreenSteps.tapRow(items, "Active power limit");
        assertEquals("0%—100%", ((TextView) ScreenSteps.dialog().findViewById(R.id.tv_range)).getText().toString());
        // 150 is above 100%, so the input is refused with a toast and 45.6 is entered in its
        // place.
        ScreenSteps.enter("150");
        assertEquals(options.getString(R.string.I18N_COMMON_DIALOG_INPUT_BEYOND), ShadowToast.getTextOfLatestToast());
        ScreenSteps.enter("45.6");
        ScreenSteps.tapRow(items, "Work mode");
        // the current value comes preselected
        ListView choices = ScreenSteps.dialog().findViewById(R.id.lv_list);
        assertEquals(View.VISIBLE, choices.getAdapter().getView(0, null, choices).findViewById(R.id.iv_selected).getVisibility());
        ScreenSteps.pick(1);
        ScreenSteps.toggle(items, "Fan switch");
        // The edits are written as raw values: 45.6% becomes 456, choice 1 becomes 2 and "on"
        // becomes 170.
        assertEquals(Arrays.asList(456, 2, 170), Arrays.asList(device.holdingWord(1101), device.holdingWord(1114), device.holdingWord(1116)));
        assertEquals(Arrays.asList("Active power limit=45.6%", "Work mode=Off grid", "Fan switch=on"), rows(items));

        addActivePowerSwitch(options, 1);
        assertEquals("Active power switch=off", rows(items).get(3));
        // The developer file is AES-encrypted and decrypted with AESUtils before the added option
        // is searched for in its JSON.
        String saved = new String(AESUtils.decrypt(FileUtils.readBytesFromExternal("SunAccess", "ble_developer.json")), StandardCharsets.UTF_8);
        // kept in the developer file on external storage
        assertTrue(saved, saved.contains("\"address\":1102,\"addressType\":\"4x\""));
    }

    /** A connected PV inverter, a developer behind the login, storage given: the More row that opens the developer options. */
    private static Intent developerOptions(DeviceStandIn device) {
        SplashActivity splash = DeviceSession.connect(device);
        // The developer flag in the preferences makes the developer options available from the
        // More menu.
        AppPreferences.getInstance(splash).putBoolean("developer_option", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is mounted so that the developer file can be written and read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return ScreenSteps.fromPvMore(splash, 4, splash.getString(R.string.I18N_COMMON_DEVELOPER_OPTIONS));
    }

    /** The "Device parameters" group, tapped and read. */
    private static OptionItemActivity deviceParameters(DeveloperOptionActivity groups) {
        ScreenSteps.tapRow((RecyclerView) groups.findViewById(R.id.rv_options), "Device parameters");
        // The items screen is started for a result, so its intent is taken from the
        // started-for-result record.
        Intent opened = shadowOf(groups).getNextStartedActivityForResult().intent;
        OptionItemActivity options = Robolectric.buildActivity(OptionItemActivity.class, opened).setup().get();
        DeviceSession.idle();
        return options;
    }

    /** Adds a switch for register 1102 through the add form, as 3x (0) or 4x (1). */
    private static void addActivePowerSwitch(OptionItemActivity options, int addressType) {
        DeviceSession.click(options.findViewById(com.elmelin.widget.navigationbar.R.id.tv_comm_title_right));
        Intent add = shadowOf(options).getNextStartedActivityForResult().intent;
        OptionAddActivity form = Robolectric.buildActivity(OptionAddActivity.class, add).setup().get();
        ((Spinner) form.findViewById(R.id.sp_address_type)).setSelection(addressType);
        ((Spinner) form.findViewById(R.id.sp_control_type)).setSelection(3);
        // Idles after the spinner selections so the form can update before the fields are filled.
        DeviceSession.idle();
        ((EditText) form.findViewById(R.id.et_name)).setText("I18N_COMMON_ACTIVE_POWER_SWITCH");
        ((EditText) form.findViewById(R.id.et_address)).setText("1102");
        ((EditText) form.findViewById(R.id.et_control_value)).setText("1:1;0:0");
        DeviceSession.click(form.findViewById(R.id.btn_save));
        // The form's result is passed back by hand because Robolectric does not deliver it.
        shadowOf(options).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        DeviceSession.givePermissions();
    }

    @Test
    public void aReadOnlySwitchFlipsBackToItsValueAndWritesNothing() {
        // Input register 1102 holds 1, so a 3x switch on it reads "on".
        DeviceStandIn device = DeviceSession.pvInverter().input(1102, 1);
        DeveloperOptionActivity groups = Robolectric.buildActivity(DeveloperOptionActivity.class, developerOptions(device)).setup().get();
        DeviceSession.givePermissions();
        OptionItemActivity options = deviceParameters(groups);
        RecyclerView items = options.findViewById(R.id.rv_options);

        addActivePowerSwitch(options, 0);
        // Pulling to refresh reads the new option's register, so its row shows the device's value.
        PvScreens.pull((SwipeRefreshLayout) options.findViewById(R.id.swipe_container));
        assertTrue(rows(items).toString(), rows(items).contains("Active power switch=on"));

        int writes = device.getWrites().size();
        // Toggling an input-register switch writes nothing and leaves the row on the device's
        // value.
        ScreenSteps.toggle(items, "Active power switch");
        // an input register only shows what the device reads
        assertTrue(rows(items).toString(), rows(items).contains("Active power switch=on"));
        assertEquals(writes, device.getWrites().size());
    }

    @Test
    public void theLastDeletedOptionStaysDeletedWhenTheOptionsOpenAgain() {
        Intent developerOptions = developerOptions(DeviceSession.pvInverter());
        DeveloperOptionActivity groups = Robolectric.buildActivity(DeveloperOptionActivity.class, developerOptions).setup().get();
        DeviceSession.givePermissions();
        RecyclerView list = groups.findViewById(R.id.rv_options);
        // A long press opens the row's menu; choice 1 and a confirmation remove the group.
        ScreenSteps.row(list, "Device parameters").performLongClick();
        ScreenSteps.pick(1);
        ScreenSteps.confirm();
        DeviceSession.givePermissions();
        assertEquals(Collections.emptyList(), rows(list));

        // A new screen built from the same intent still lists nothing, so the deletion was kept.
        groups = Robolectric.buildActivity(DeveloperOptionActivity.class, developerOptions).setup().get();
        DeviceSession.givePermissions();
        assertEquals(Collections.emptyList(), rows((RecyclerView) groups.findViewById(R.id.rv_options)));
    }
}
