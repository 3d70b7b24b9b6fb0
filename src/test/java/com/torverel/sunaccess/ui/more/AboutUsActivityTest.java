/*
 * Checks the About screen: its name and version, the upgrade row tied to the Beta upgrade texts,
 * the hidden developer switch on the first row, and the FAQ page shown in a web view. Each test
 * opens the screen through about(), which stores the user level and device kind first, then reads
 * or taps the list rows by position.
 */
package com.torverel.sunaccess.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    private static AboutUsActivity about(int level, boolean pvDevice) {
        // The level and device kind are stored before the screen is built, so the screen reads
        // them when it starts.
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.putInt("sunaccess_user_level", level);
        preferences.putBoolean("stringInverter", pvDevice);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        RecyclerView list = about.findViewById(R.id.rv_about_list);
        // Without a measure and layout pass the RecyclerView makes no child views, and getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return about;
    }

    private static RecyclerView rows(AboutUsActivity about) {
        return about.findViewById(R.id.rv_about_list);
    }

    @Test
    public void showsTheAppNameAndVersionAndAsksBetaForAnUpgrade() {
        AboutUsActivity about = about(2, true);
        assertEquals("SunAccess 1.0.0", ((TextView) about.findViewById(R.id.tv_name_version)).getText().toString());
        TextView updateValue = rows(about).getChildAt(1).findViewById(R.id.tv_value);
        assertEquals("Already new version", updateValue.getText().toString());

        // After the tap, Beta's toast and dialog texts hold the app's English strings.
        DeviceSession.click(rows(about).getChildAt(1));
        assertEquals("The latest version", Beta.strToastYourAreTheLatestVersion);
        assertEquals("Package size", Beta.strUpgradeDialogFileSizeLabel);
    }

    @Test
    public void fiveQuickTapsOnRunSystemUnlockTheDeveloperOptionsAtTheDeveloperLevel() {
        AboutUsActivity clientAbout = about(2, true);
        for (int i = 0; i < 5; i++) {
            // performClick is called directly, so the five taps come in quick succession; at level
            // 2 they leave developer_option off.
            rows(clientAbout).getChildAt(0).performClick();
        }
        assertFalse(AppPreferences.getInstance(clientAbout).getBoolean("developer_option"));

        AboutUsActivity about = about(4, true);
        for (int i = 0; i < 5; i++) {
            // At level 4 the same five taps turn developer_option on and show a toast.
            rows(about).getChildAt(0).performClick();
        }
        assertTrue(AppPreferences.getInstance(about).getBoolean("developer_option"));
        assertEquals("Developer options are on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFaqPageShowsTheErrorPageOffline() {
        AboutUsActivity about = about(2, true);
        assertEquals(3, rows(about).getAdapter().getItemCount());
        // The FAQ row, third of three, starts WebViewActivity, which is then built from that same
        // intent.
        DeviceSession.click(rows(about).getChildAt(2));
        Intent faq = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi NetworkInfo is set as the active network, so the page finds itself
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, faq).setup().get();

        // Offline, the web view loads the raw error page bundled with the app, and the title still
        // shows Help and FAQ.
        assertEquals("file:///android_res/raw/error.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Help and FAQ", ((TextView) page.findViewById(R.id.tv_comm_title_center)).getText().toString());
    }
}
