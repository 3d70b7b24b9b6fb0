/*
 * One test logs in at user level 2 with four run-information input words. It opens the second tab
 * and reads the text of the fragment shown there. Rows within the level are shown, and rows for
 * higher levels are absent.
 */
package com.torverel.libes.ui.run;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.libes.ui.main.MainActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunInfoFragmentTest {

    @Test
    public void runInformationShowsWhatTheUserLevelMayRead() {
        MainActivity main = EsSession.open(MainActivity.class, EsSession.behindLogin(
                EsSession.device().input(EsSession.RUN_INFO, 512, 87, 250, 2301), 2));
        // Child 1 of the indicator is the run information tab. It takes two settle steps to show
        // its data.
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(1));
        EsSession.settle(2);

        // The run view is the second fragment in the manager's list.
        View run = main.getSupportFragmentManager().getFragments().get(1).getView();
        String shown = EsSession.shown(run);
        assertTrue(shown, shown.contains("Battery voltage|51.2V|Battery soc|87%|"));
        // senior rows stay hidden from a client
        assertFalse(shown, shown.contains("Inner temperature") || shown.contains("Grid"));
    }
}
