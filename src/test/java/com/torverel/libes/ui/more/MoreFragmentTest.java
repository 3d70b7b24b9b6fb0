/*
 * Robolectric tests of the More tab of the main screen. morePage reaches the tab through the
 * fourth child of the tab indicator, and entries turns its rows into names, with "-" for each
 * separator. The first test checks which rows a level 2 user sees. It then raises the level to 4
 * and records the screen each arrowed row starts, together with the INTENT_NAME extra. The second
 * test checks that each of the first three rows writes its value to POWER_COMMAND once the prompt
 * is confirmed.
 */
package com.torverel.libes.ui.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.bean.PinnedBaseBean;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private static ListView morePage(MainActivity main) {
        // Child 3 is the fourth tab of alpha_indicator. EsSession.settle(1) runs before more_list
        // is looked up, so the tab has switched by then.
        com.torverel.sunaccess.ui.login.DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(3));
        EsSession.settle(1);
        return main.findViewById(R.id.more_list);
    }

    private static List<String> entries(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer views are subtracted from the adapter count so that only item rows are read. This
        // assumes the footers sit after the items.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            PinnedBaseBean item = (PinnedBaseBean) list.getItemAtPosition(i);
            // Rows of type 1 are checked before the cast to CommonItemBean and are recorded as
            // "-". They are the two dashes in the expected list.
            names.add(item.getType() == 1 ? "-" : ((CommonItemBean) item).getName());
        }
        return names;
    }

    @Test
    public void theMenuListsTheEntriesOfTheUserLevelAndOpensEach() {
        // The session logs in at user level 2.
        Intent intent = EsSession.behindLogin(EsSession.device(), 2);
        // The developer option is turned on before the activity is built. Its row still does not
        // appear at level 2.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putBoolean("developer_option", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ListView list = morePage(controller.get());
        // At level 2 there are ten rows: three power rows, a separator, four parameter and log
        // rows, a separator and About. Advanced settings, Firmware update and Developer options
        // are absent.
        assertEquals("[Power on, Shutdown, Hot standby, -, System parameters, I18N_COMMON_PROTECTION_PARAMETERS,"
                + " Communication parameters, Log download, -, About SunAccess]", entries(list).toString());

        // Storing level 4 has no effect until the pause and resume, which makes the fragment
        // rebuild the list. The list is then looked up again rather than reusing the old
        // reference.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putInt("sunaccess_user_level", 4);
        controller.pause().resume();
        list = controller.get().findViewById(R.id.more_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            PinnedBaseBean item = (PinnedBaseBean) list.getItemAtPosition(i);
            // Separators are skipped before the cast, and only rows with an arrow are tapped. The
            // power rows at level 2 are not among the recorded screens.
            if (item.getType() != 1 && ((CommonItemBean) item).hasArrow()) {
                list.performItemClick(null, i, i);
                // getNextStartedActivity consumes each started intent, so every tap is paired with
                // the intent that this row started.
                Intent next = shadowOf(controller.get()).getNextStartedActivity();
                opened.add(next.getComponent().getShortClassName() + ":" + next.getStringExtra("INTENT_NAME"));
            }
        }
        // At level 4 eight screens open, Advanced settings, Firmware update and Developer options
        // among them. getShortClassName drops the package only when the class lies in the
        // component's package, which is why only the About entry starts with a dot.
        assertEquals("[com.torverel.libes.ui.more.SystemParamActivity:System parameters,"
                + " com.torverel.libes.ui.more.ProtectParamActivity:I18N_COMMON_PROTECTION_PARAMETERS,"
                + " com.torverel.libes.ui.more.CommunicationParamActivity:Communication parameters,"
                + " com.torverel.libbase.ui.config.CategoryListActivity:I18N_COMMON_ADVANCED_SETTINGS,"
                + " com.torverel.libes.ui.more.log.LogCategoryActivity:Log download,"
                + " com.torverel.libbase.ui.RomUpdateActivity:Firmware update,"
                + " com.torverel.libbase.ui.developer.DeveloperOptionActivity:Developer options,"
                + " .ui.more.AboutUsActivity:About SunAccess]", opened.toString());
    }

    @Test
    public void powerOnShutdownAndHotStandbyWriteTheirCommandAfterAsking() {
        DeviceStandIn device = EsSession.device();
        ListView list = morePage(EsSession.open(MainActivity.class, EsSession.behindLogin(device, 2)));
        int[] commands = new int[3];
        // Rows 0, 1 and 2 are Power on, Shutdown and Hot standby. Each one is tapped, its prompt
        // is confirmed, and the register is read before the next tap overwrites it.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
            EsSession.confirm();
            commands[i] = device.holdingWord(EsSession.POWER_COMMAND);
        }
        // power on 1, shutdown 0 and hot standby 2, as the options' descriptions tell
        assertEquals("[1, 0, 2]", java.util.Arrays.toString(commands));
    }
}
