/*
 * Tests of the PLC box data screen, which PlcBox reaches behind the login once the box has served
 * its two-string configuration. tile lays out the grid and joins the three texts of one tile. The
 * tests cover switching from power to voltage, opening and closing an optimizer's detail, a box in
 * status 1, and picking the second string. They also cover the three-minute refresh, reading a
 * fourteen-output string in two windows of twelve, and the reconnect dialog after the link drops.
 */
package com.torverel.libplc.uiPage;

import static com.torverel.libplc.uiPage.SnInputListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torverel.libbase.ScreenSteps;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libplc.R;
import com.torverel.sunaccess.ui.login.DeviceSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BatteryBoardDetailActivityTest {

    static String tile(RecyclerView grid, int position) {
        // Without a measure and a layout at 1080 by 1920, findViewByPosition has no row to return.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        View row = grid.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.text1)).getText() + " " + ((TextView) row.findViewById(R.id.text2)).getText()
                + " " + ((TextView) row.findViewById(R.id.text3)).getText();
    }

    @Test
    public void theBoxDownloadsItsConfigurationAndShowsTheOptimizersWithTheirDetail() {
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(PlcBox.device(0)).get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);

        // Status 0 shows "Device work ok". The title is the first string of the configuration, and
        // its three serials give three tiles.
        assertTrue(ShadowToast.showedToast("Device work ok"));
        assertEquals("String 1", text(screen, R.id.tv_title));
        assertEquals(3, grid.getAdapter().getItemCount());
        // The first reading is 3000 hundredths of a volt and 250 hundredths of an amp. 30.00 V
        // times 2.50 A gives the 75 W shown for optimizer 1-1.
        assertEquals("75 W 1-1", tile(grid, 0));

        DeviceSession.click(screen.findViewById(R.id.ll_select));
        PlcBox.popupRow(0);
        // Popup row 0 switches the grid to voltage, so 3000 is shown as 30 V.
        assertEquals("30 V 1-1", tile(grid, 0));

        PlcBox.tapInRow(grid, 0, R.id.root);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_bottom).getVisibility());
        // Energy 123456 hundredths of a Wh gives 1234.6Wh, rounded to one decimal. Temperature 253
        // tenths gives 25.3°C, and 250 hundredths of an amp gives 2.5A.
        assertEquals("1-1 1000000001 75W 30V 2.5A 1234.6Wh 25.3°C", text(screen, R.id.tv_id) + " " + text(screen, R.id.tv_sn)
                + " " + text(screen, R.id.tv_p_val) + " " + text(screen, R.id.tv_u_val) + " " + text(screen, R.id.tv_i_val)
                + " " + text(screen, R.id.tv_q_val) + " " + text(screen, R.id.tv_t_val));
        DeviceSession.click(screen.findViewById(R.id.btn_dismiss));
        assertEquals(View.GONE, screen.findViewById(R.id.detail_bottom).getVisibility());
    }

    @Test
    public void tappingTheSelectedOptimizerAgainClosesItsDetail() {
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(PlcBox.device(0)).get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        PlcBox.tapInRow(grid, 0, R.id.root);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_bottom).getVisibility());
        // A second tap on the tile already selected hides the detail panel.
        PlcBox.tapInRow(grid, 0, R.id.root);

        assertEquals(View.GONE, screen.findViewById(R.id.detail_bottom).getVisibility());
    }

    @Test
    public void aBoxWaitingForItsSnsOffersTheSettingsAndStopsTheRefreshSpinner() {
        // Status 1 shows the settings stub, and the pull-to-refresh spinner is stopped.
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(PlcBox.device(1)).get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.stub_go_set).getVisibility());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.SwipeRefresh)).isRefreshing());
    }

    @Test
    public void theTitlePicksAnotherStringAndTheDataRefreshesEveryThreeMinutes() {
        DeviceStandIn box = PlcBox.device(0);
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(box).get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        DeviceSession.click(screen.findViewById(R.id.ll_select));
        PlcBox.popupRow(0);
        DeviceSession.click(screen.findViewById(R.id.tv_title));
        // Popup row 1 is String 2. Its two serials give two tiles, and 2000 is shown as 20 V,
        // because voltage was picked just before.
        PlcBox.popupRow(1);

        assertEquals("String 2", text(screen, R.id.tv_title));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("20 V 2-1", tile(grid, 0));

        // From now on every write to WINDOW makes the box answer with 2200, which is shown as 22
        // V. 22.00 V times 3.00 A gives 66W.
        box.whenWritten(PlcBox.WINDOW, (device, address, value) -> device.input(PlcBox.WINDOW,
                PlcBox.window(1, new int[][]{{0, 2200, 300, 200, 0}, {0, 2200, 300, 200, 0}})));
        // Three minutes of idling set off the refresh. Tapping the tile then shows the new power
        // in the detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        PlcBox.tapInRow(grid, 0, R.id.root);
        assertEquals("22 V 2-1", tile(grid, 0));
        assertEquals("66W", text(screen, R.id.tv_p_val));
    }

    @Test
    public void aStringOfMoreThanTwelveOutputsIsReadWindowAfterWindowAndDualOutputsHaveNoTemperature() {
        // Seven dual-output optimizers give fourteen outputs. Output n reads n V and 1 A, so it
        // shows n W.
        DeviceStandIn box = PlcBox.device(0, PlcBox.DUAL, PlcBox.DUAL_READINGS);
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(box).get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);

        // Position 11 is output twelve, the last record of the first window. Position 13 comes
        // from the second window, read after the first.
        assertEquals("12 W 1-12", tile(grid, 11));
        assertEquals("14 W 1-14", tile(grid, 13));
        DeviceSession.click(screen.findViewById(R.id.ll_select));
        PlcBox.popupRow(0);
        assertEquals("14 V 1-14", tile(grid, 13));
        DeviceSession.click(screen.findViewById(R.id.ll_select));
        // For this dual-output box the select popup lists three choices.
        assertEquals(3, ((RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getAdapter().getItemCount());
    }

    @Test
    public void aDroppedLinkIsToldWithTheBoxNameAndTheDialogReconnects() {
        DeviceStandIn box = PlcBox.device(0);
        BatteryBoardDetailActivity screen = PlcBox.boxScreen(box).get();
        box.disconnect();
        DeviceSession.idle();
        // Once the link has dropped, tapping the title brings up a dialog that names the box by
        // the first field of its configuration.
        DeviceSession.click(screen.findViewById(R.id.tv_title));

        assertEquals("Bluetooth disconnected from P2106000001. Reconnect?",
                text(ShadowDialog.getLatestDialog(), com.torverel.resourcelib.R.id.tv_content));
        ScreenSteps.confirm();
        DeviceSession.givePermissions();
        box.advertise();
        // After the confirmation and the permissions, the box advertises, and five seconds of
        // idling are enough for the app to reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(BaseApp.getInstance().getBluetooth().isConnected());
    }
}
