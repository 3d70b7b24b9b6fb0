/*
 * One test opens the protection parameters from row 5 of the More list, at user level 2. The
 * device holds country 1 and raw overvoltage and undervoltage values. The test checks the labels
 * shown, then taps Export and compares the report file byte for byte. It also checks that the
 * toast names the file's path and that the back arrow finishes the screen.
 */
package com.torverel.libes.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProtectParamActivityTest {

    @Test
    public void protectionParametersAreReadAndExportedAsAReport() throws Exception {
        ProtectParamActivity protect = EsSession.open(ProtectParamActivity.class, EsSession.moreRow(
                EsSession.device().holding(EsSession.COUNTRY, 1).holding(EsSession.OVERVOLTAGE, 2530, 1840), 2, 5));
        String shown = EsSession.shown(protect.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Protection parameters|Export|") && shown.contains("|Country|Country italy|"));

        DeviceSession.click(protect.findViewById(R.id.tv_option));
        // The export runs after one settle step, and the report file is read only after that.
        EsSession.settle(1);
        // The report lands in iscFiles on external storage and is named after the device serial
        // E2105000001 with a "-report.txt" suffix.
        File report = new File(Environment.getExternalStorageDirectory(), "iscFiles/E2105000001-report.txt");
        assertEquals("Country:Country italy\nOvervoltage protection:253.0V\nUndervoltage protection:184.0V\n",
                new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/iscFiles/E2105000001-report.txt"));

        DeviceSession.click(protect.findViewById(R.id.iv_back));
        assertTrue(protect.isFinishing());
    }
}
