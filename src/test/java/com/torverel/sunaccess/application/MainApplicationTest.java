package com.torverel.sunaccess.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elmelin.util.resources.ResourceStrings;
import com.torverel.libbase.app.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startWiresTheBaseApp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        BaseApp app = BaseApp.getInstance();
        assertNotNull(ResourceStrings.appContext);
        assertNotNull(app.getPvConfig());
        assertNotNull(app.getDbOrm());
        assertNotNull(app.getBluetooth());
        assertEquals("SunAccess", ResourceStrings.getStringByName("app_name"));
    }
}
