package com.torverel.libbase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.torverel.libbase.ScreenSteps;
import com.torverel.resourcelib.R;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void aNewPasswordOfLettersAndDigitsIsWrittenAndReadBack() {
        DeviceStandIn device = DeviceSession.pvInverter();
        SplashActivity splash = DeviceSession.connect(device);
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class,
                ScreenSteps.fromPvMore(splash, 1, splash.getString(R.string.I18N_COMMON_MODIFY_PASSWORD))).setup().get();
        EditText password = activity.findViewById(R.id.et_enter_pw);
        EditText again = activity.findViewById(R.id.et_confirm_pw);
        // The field drops the dash and the space on entry, so "ab-c 1" is kept as "abc1": only
        // letters and digits stay.
        password.setText("ab-c 1");
        assertEquals("abc1", password.getText().toString());

        password.setText("abc123");
        again.setText("abc124");
        // The two entries differ in their last digit, so confirming should only raise the "enter
        // again" toast.
        DeviceSession.click(activity.findViewById(R.id.ll_confirm));
        assertEquals(activity.getString(R.string.I18N_COMMON_PWD_DIFF_ENTER_AGAIN), ShadowToast.getTextOfLatestToast());
        // After the mismatch, register 1013 still reads 0xFFFF rather than any part of the typed
        // password.
        assertEquals(0xFFFF, device.holdingWord(1013));

        again.setText("abc123");
        DeviceSession.click(activity.findViewById(R.id.ll_confirm));
        // The password is read back as text over the 10 registers 1013 to 1022.
        assertEquals("abc123", device.holdingText(1013, 10));
        // Register 1022 is the last of those ten and reads 0, so the words after the six
        // characters are zero-filled.
        assertEquals(0, device.holdingWord(1022));
        // The screen finishes on a delay, so one second of main-looper time is run before checking
        // that it closed with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
