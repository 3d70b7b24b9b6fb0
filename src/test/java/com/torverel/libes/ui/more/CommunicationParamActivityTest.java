/*
 * Tests the communication parameters screen, reached from row 6 of the More page at login level 3.
 * The screen shows the address and serial settings read from the device and writes a typed
 * address. It also writes a chosen baud rate, confirms it and reads it back.
 */
package com.torverel.libes.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.torverel.libes.EsSession;
import com.torverel.libes.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunicationParamActivityTest {

    @Test
    public void theAddressAndTheSerialSettingsAreReadAndSet() {
        // The five words from 1411 hold the address 1, then the words from PORT that the screen
        // shows as 9600 and Even.
        DeviceStandIn device = EsSession.device().holding(EsSession.ADDRESS, 1, 0, 0, 2, 1);
        CommunicationParamActivity communication = EsSession.open(CommunicationParamActivity.class,
                EsSession.moreRow(device, 3, 6));
        String shown = EsSession.shown(communication.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|1 |") && shown.contains("|9600|") && shown.contains("|Even|"));

        DeviceSession.click(communication.findViewById(R.id.ll_device_address));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("5");
        EsSession.confirm();
        // The typed 5 goes straight to the address word.
        assertEquals(5, device.holdingWord(EsSession.ADDRESS));

        DeviceSession.click(communication.findViewById(R.id.ll_baud_rate));
        EsSession.choose(1);
        // the choice, then its confirmation, then the read back
        assertEquals(1, device.holdingWord(EsSession.PORT + 1));
        assertEquals(0x00AA, device.holdingWord(EsSession.CONFIRM));
        assertTrue(EsSession.shown(communication.getWindow().getDecorView()).contains("|19200|"));
    }
}
