package com.torverel.libbase.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libbase.ScreenSteps;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingUtilsTest {

    @Test
    public void anOptionOfATwoRegisterOperationIsWrittenInFourBytes() {
        SQLiteDatabase database = RuntimeEnvironment.getApplication().openOrCreateDatabase("ble_agreement.db", Context.MODE_PRIVATE, null);
        // The name bound here is the one passed to showSelectDialog below, and the option row
        // repeats address 1031 and carries the value 2.
        database.execSQL("INSERT INTO MBOperationModel VALUES (?, 1, 1031, 'U32', 2, 0, '', '', 1, 0, '', '', 1, 0, 3, 16)", new Object[]{"工作模式"});
        database.execSQL("INSERT INTO MBOperationOptionModel VALUES (?, 1031, 2, '')", new Object[]{"I18N_COMMON_WORK_MODE_OFF_GRID"});
        DeviceStandIn device = DeviceSession.pvInverter().holding(1031, 0, 1);
        SplashActivity activity = DeviceSession.connect(device);
        LinearLayout row = new LinearLayout(activity);
        row.addView(new TextView(activity));
        row.addView(new TextView(activity));
        List<Object> selected = new ArrayList<>();

        SettingUtils.showSelectDialog(activity, row, "工作模式", (ok, text, value) -> selected.add(ok + " " + value));
        ScreenSteps.pick(0);
        // The operation is U32, so the value 2 fills two words with the high one first, which puts
        // the 2 in the second word, 1032.
        assertEquals(2, device.holdingWord(1032));
        assertEquals("[true 2]", selected.toString());
    }
}
