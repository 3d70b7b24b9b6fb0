/*
 * Tests of the host settings screen. They read the four IP parts from consecutive registers, set a
 * new IP and write channel slave addresses. They also check when the two Set buttons are turned
 * off. Text is typed into focused fields, and the channel rows are laid out first so that
 * positions far down the list exist.
 */
package com.torverel.libplc.uiPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.torverel.libplc.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.device.DeviceStandIn;

/** No button starts the host settings: they are built here as the box's screens are, behind the login. */
@RunWith(RobolectricTestRunner.class)
public class HostSettingActivityTest {

    static HostSettingActivity hostSettings(DeviceStandIn box) {
        // The box is connected and the login is passed at level 2. The screen is then built
        // without an intent and the pending work is run.
        DeviceSession.behindLogin(DeviceSession.connect(box), 2);
        HostSettingActivity screen = Robolectric.buildActivity(HostSettingActivity.class).setup().get();
        DeviceSession.idle();
        return screen;
    }

    static void type(EditText edit, String text) {
        // The field gets focus before its text is set, as it would when a user types.
        edit.requestFocus();
        edit.setText(text);
    }

    static void typeChannel(RecyclerView channels, int position, String address) {
        channels.measure(0, 0);
        // Without this layout, row 7 would have no view to type into.
        channels.layout(0, 0, 1080, 1920);
        type(channels.getLayoutManager().findViewByPosition(position).findViewById(R.id.et_channel_address), address);
    }

    static String ip(HostSettingActivity screen) {
        return ((EditText) screen.findViewById(R.id.et_ip1)).getText() + "." + ((EditText) screen.findViewById(R.id.et_ip2)).getText()
                + "." + ((EditText) screen.findViewById(R.id.et_ip3)).getText() + "." + ((EditText) screen.findViewById(R.id.et_ip4)).getText();
    }

    @Test
    public void theHostIpIsReadAndSetAndTheChannelSlaveAddressesAreSet() {
        DeviceStandIn box = DeviceSession.plcBox().holding(PlcBox.HOST_IP, 192, 168, 1, 10);
        HostSettingActivity screen = hostSettings(box);
        assertEquals("192.168.1.10", ip(screen));

        type(screen.findViewById(R.id.et_ip4), "20");
        DeviceSession.click(screen.findViewById(R.id.btn_set_ip));
        // Only the fourth field was changed, yet each of the four parts is written to its own
        // register.
        assertEquals("192 168 1 20", box.holdingWord(PlcBox.HOST_IP) + " " + box.holdingWord(PlcBox.HOST_IP + 1) + " "
                + box.holdingWord(PlcBox.HOST_IP + 2) + " " + box.holdingWord(PlcBox.HOST_IP + 3));
        assertTrue(ShadowToast.showedToast("Ip setting success"));

        RecyclerView channels = screen.findViewById(R.id.recyclerView);
        typeChannel(channels, 0, "5");
        typeChannel(channels, 7, "247");
        DeviceSession.click(screen.findViewById(R.id.btn_set_channel));
        // Channel 1 was left empty and reads back as 0. Row 7 writes to CHANNELS + 7.
        assertEquals("5 0 247", box.holdingWord(PlcBox.CHANNELS) + " " + box.holdingWord(PlcBox.CHANNELS + 1) + " "
                + box.holdingWord(PlcBox.CHANNELS + 7));
        assertTrue(ShadowToast.showedToast("Channel setting success"));
    }

    @Test
    public void aRepeatedOrTooHighAddressAndAnIpPartOver255KeepTheirButtonsOff() {
        HostSettingActivity screen = hostSettings(DeviceSession.plcBox().holding(PlcBox.HOST_IP, 192, 168, 1, 10));
        RecyclerView channels = screen.findViewById(R.id.recyclerView);
        typeChannel(channels, 0, "5");
        typeChannel(channels, 1, "5");
        // Two rows holding 5 turn the button off, and so does 248 where 247 was accepted above.
        // Two rows holding 0 leave the button on.
        assertFalse(screen.findViewById(R.id.btn_set_channel).isEnabled());
        typeChannel(channels, 1, "248");
        assertFalse(screen.findViewById(R.id.btn_set_channel).isEnabled());
        typeChannel(channels, 1, "0");
        typeChannel(channels, 2, "0");
        assertTrue(screen.findViewById(R.id.btn_set_channel).isEnabled());

        type(screen.findViewById(R.id.et_ip2), "256");
        // An IP part of 256 turns Set IP off, since each part must fit between 0 and 255.
        assertFalse(screen.findViewById(R.id.btn_set_ip).isEnabled());
    }
}
