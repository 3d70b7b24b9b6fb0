/*
 * Checks the run tab of the PV main screen for a level-2 user. Three input words are seeded from
 * 3301, the second tab is opened, and the texts of the second fragment are compared in order.
 */
package com.torverel.libpv.ui.run;

import static com.torverel.libpv.PvScreens.settle;
import static com.torverel.libpv.PvScreens.texts;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.libpv.ui.main.MainActivity;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RunFragmentTest {

    @Test
    public void runListsTheRunValuesThatTheUserLevelReads() {
        // The words 2305 and 5002 from 3301 are shown scaled by 10 and 100, as 230.5V and 50.02Hz.
        MainActivity main = PvScreens.main(DeviceSession.pvInverter().input(3301, 2305, 5002, 415), 2);
        DeviceSession.click(((ViewGroup) main.findViewById(R.id.alpha_indicator)).getChildAt(1));
        settle(1500);

        // the senior section (internal temperature) stays out for a client
        assertEquals(Arrays.asList("Pv grid", "Pv input voltage", "230.5V", "Pv grid frequency", "50.02Hz"),
                texts(main.getSupportFragmentManager().getFragments().get(1).getView()));
    }
}
