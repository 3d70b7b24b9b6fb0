/*
 * Checks that the app Robolectric starts is a MainApplication. Its start-up has loaded the app
 * strings, decrypted both device configurations to XML text, opened the agreement database that
 * maps operation names to registers, and made a Bluetooth link that is not yet connected.
 */
package com.torverel.sunaccess.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmelin.util.resources.ResourceStrings;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.ModbusUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startDecryptsTheDataAndOpensTheAgreementDatabase() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        BaseApp app = BaseApp.getInstance();
        assertEquals("SunAccess", ResourceStrings.getStringByName("app_name"));
        assertTrue(new String(app.getPvConfig(), StandardCharsets.UTF_8).startsWith("<?xml"));
        assertTrue(new String(app.getEsConfig(), StandardCharsets.UTF_8).startsWith("<?xml"));
        // The SN operation, looked up by its name, begins at 1001, the same address as
        // DeviceSession.SN; an unknown name gives null.
        assertEquals(1001, ModbusUtils.findOperation(RuntimeEnvironment.getApplication(), "SN序列号").getAddBegin());
        assertNull(ModbusUtils.findOperation(RuntimeEnvironment.getApplication(), "no such operation"));
        assertTrue(app.getBluetooth() != null && !app.getBluetooth().isConnected());
    }
}
