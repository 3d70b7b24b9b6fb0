/*
 * The start of the app under Robolectric, with the device stand-in beside it: MainApplication
 * starts, then the launcher SplashActivity, with Bluetooth on, the location permission given and a
 * PV inverter stand-in advertising; it prints what the start screen shows, connects to the device
 * and prints the login that follows, then, as a run begins behind the login (which nothing passes
 * here), the PV main screen that the step after a login opens. Run it with
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.AESUtils;
import com.torverel.sunaccess.ui.login.DeviceSession;
import com.torverel.sunaccess.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DeviceStandIn device = new DeviceStandIn("SG-A2104000001", "02:00:00:00:00:01", AESUtils.getInstance().getPublicAES128Password());
        Calendar now = Calendar.getInstance();
        device.holdingText(1001, 10, "A2104000001").inputText(1511, 8, "SG10RT").input(3001, 0x0000)
                .holding(2001, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0, 0, 0)
                .input(2966, 253).input(2994, 0, 150).input(3011, 0x0001, 0xE240);
        DeviceSession.phoneReady();

        SplashActivity splash = DeviceSession.startScreen();
        device.advertise();
        DeviceSession.idle();
        print("Start screen", splash);

        DeviceSession.tapRow((RecyclerView) splash.findViewById(com.torverel.sunaccess.R.id.rv_devices), 0);
        print("After tapping the device", splash);

        // behind the login: a client's level, then the step that a successful login leads to
        Activity main = Robolectric.buildActivity(com.torverel.libpv.ui.main.MainActivity.class,
                DeviceSession.behindLogin(splash, 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("Behind the login", main);
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        for (String line : lines) {
            System.out.println("   " + line);
        }
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            lines.add("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
