package com.torverel.libpv.ui.more;

import static com.torverel.libpv.PvScreens.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libpv.PvScreens;
import com.torverel.libpv.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ParamScreensTest {

    /**
     * Holding register addresses. The port settings sit in consecutive words starting at PORT.
     */
    private static final int COUNTRY = 2101, OVERVOLTAGE = 2111, ADDRESS = 1411, PORT = 1412, CONFIRM = 1404;

    private static String value(Activity activity, int row) {
        return ((TextView) ((ViewGroup) activity.findViewById(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void protectionParametersShowTheConfigAndExportToAFile() throws Exception {
        // OVERVOLTAGE 2530 is in tenths and shows as 253.0V, and COUNTRY 1 shows as "Pv country
        // a".
        DeviceStandIn device = PvScreens.inverter().holding(COUNTRY, 1).holding(OVERVOLTAGE, 2530);
        ProtectParamActivity screen = PvScreens.fromMore(PvScreens.main(device, 2), "Protection parameters", ProtectParamActivity.class);
        assertEquals(Arrays.asList("Country", "Pv country a", "Pv overvoltage limit", "253.0V"), texts(screen.findViewById(R.id.rv_list)));

        // Once the storage permission is allowed, export writes each row as a "label:value" line
        // to a report under iscFiles.
        DeviceSession.click(screen.findViewById(R.id.tv_comm_title_right));
        PvScreens.allow();
        File report = new File(Environment.getExternalStorageDirectory(), "iscFiles/A2104000001-report.txt");
        assertEquals("Country:Pv country a\nPv overvoltage limit:253.0V\n", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void communicationParametersAreReadAndSet() {
        // The words from PORT are 1, 0, 0, 1: PORT+1 = 0 shows as 9600, PORT+2 = 0 as "None", and
        // PORT+3 = 1 as a stop flag of "1".
        DeviceStandIn device = PvScreens.inverter().holding(ADDRESS, 5).holding(PORT, 1, 0, 0, 1);
        CommunicationParamActivity screen = PvScreens.fromMore(PvScreens.main(device, 3), "Communication parameters",
                CommunicationParamActivity.class);
        // The address value text carries a trailing space.
        assertEquals("5 ", value(screen, R.id.ll_device_address));
        assertEquals(Arrays.asList("9600", "None", "1"), Arrays.asList(value(screen, R.id.ll_baud_rate),
                value(screen, R.id.ll_uart_check), value(screen, R.id.ll_uart_stop_flag)));

        DeviceSession.click(screen.findViewById(R.id.ll_device_address));
        // Entering 7 in the address dialog writes it straight to ADDRESS.
        PvScreens.enter("7");
        assertEquals(7, device.holdingWord(ADDRESS));
        DeviceSession.click(screen.findViewById(R.id.ll_baud_rate));
        // Choosing option 1 writes index 1 to PORT+1 and 0xAA to CONFIRM, and the row then shows
        // 19200.
        PvScreens.choose(1);
        assertEquals(1, device.holdingWord(PORT + 1));
        assertEquals(0xAA, device.holdingWord(CONFIRM));
        assertEquals("19200", value(screen, R.id.ll_baud_rate));
    }
}
