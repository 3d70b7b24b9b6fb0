package com.torverel.libpv.ui.more;

import static com.torverel.libpv.PvScreens.more;
import static com.torverel.libpv.PvScreens.settle;
import static com.torverel.libpv.PvScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libpv.PvScreens;
import com.torverel.libpv.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * SELF_TEST_SUPPORT is set to 0x00AA in the tests below, and with that value the list includes
     * "Inverter self test".
     */
    private static final int SELF_TEST_SUPPORT = 3031, POWER = 2011;

    private static void tap(ListView list, int position) {
        // performItemClick with a null view and the position as id runs the list's item listener
        // without a row view. settle(500) then lets the resulting work finish.
        list.performItemClick(null, position, position);
        settle(500);
    }

    @Test
    public void theMenuListsItsEntriesForTheUserLevel() {
        MainActivity main = PvScreens.main(PvScreens.inverter().input(SELF_TEST_SUPPORT, 0x00AA), 2);
        // no advanced or more parameters, logs, firmware update or developer options for a client
        assertEquals(Arrays.asList("Power on", "Shutdown", "System parameters", "Run parameters", "Protection parameters",
                "Communication parameters", "Inverter self test", "Modify password", "About SunAccess", "Logout"),
                texts(more(main)));
    }

    @Test
    public void theMenuOpensEachEntry() {
        // The developer option preference, together with level 4 in main(), brings in the entries
        // that the level 2 list lacks.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("developer_option", true);
        MainActivity main = PvScreens.main(PvScreens.inverter().input(SELF_TEST_SUPPORT, 0x00AA), 4);
        ListView list = more(main);
        List<String> opened = new ArrayList<>();
        // The last entry is left out of the loop, so it is never tapped. Entries with no intent,
        // such as the power commands, are skipped.
        for (int i = 0; i < list.getCount() - 1; i++) {
            CommonItemBean item = (CommonItemBean) list.getItemAtPosition(i);
            if (item.getIntent() == null) {
                continue;
            }
            tap(list, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The regex drops everything up to the last dot, leaving the simple class name.
            // INTENT_NAME is a translated title for some screens and an I18N key for others, as
            // the expected list shows.
            opened.add(intent.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + intent.getStringExtra("INTENT_NAME"));
        }
        assertEquals(Arrays.asList("SystemParamActivity:System parameters", "ProtectParamActivity:I18N_COMMON_RUN_PRAMETERS",
                "ProtectParamActivity:I18N_COMMON_PROTECTION_PARAMETERS", "CategoryListActivity:I18N_COMMON_ADVANCED_SETTINGS",
                "CategoryListActivity:I18N_COMMON_MORE_PARAMETERS", "CommunicationParamActivity:Communication parameters",
                "InverterSelfTestActivity:Inverter self test", "LogCategoryActivity:Log download", "RomUpdateActivity:Firmware update",
                "DeveloperOptionActivity:Developer options", "ForgotPasswordActivity:Modify password", "AboutUsActivity:About SunAccess"),
                opened);
    }

    @Test
    public void powerOnAndShutdownAreWrittenOnceConfirmed() {
        DeviceStandIn device = PvScreens.inverter();
        ListView list = more(PvScreens.main(device, 2));
        tap(list, 0);
        // Confirming Power on writes 0xAA to POWER and shows the success toast.
        PvScreens.answer(true);
        assertEquals(0xAA, device.holdingWord(POWER));
        assertTrue(ShadowToast.showedToast("Command setting successed"));
        tap(list, 1);
        // Declining Shutdown leaves POWER at 0xAA. Only the confirmed second try writes 0x55.
        PvScreens.answer(false);
        assertEquals(0xAA, device.holdingWord(POWER));
        tap(list, 1);
        PvScreens.answer(true);
        assertEquals(0x55, device.holdingWord(POWER));
    }
}
