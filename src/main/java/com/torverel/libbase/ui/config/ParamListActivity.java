/*
 * Shows one parameter category in a fragment-backed list, lets the user store the category's
 * current values as a preset, and writes that preset back to the device. On creation, the category
 * named in the launch intent is looked up, filtered by the user's read privilege and handed to
 * ParamListFragment. After creation, and on each time zone change while resumed, the device's time
 * zone is written first, and the fragment's read starts when that write finishes. The swipe
 * layout's tag is a shared busy flag: it is true from the start of a read until the fragment
 * reports the end. Presets are ORM rows keyed by the category name, written one at a time by
 * chaining Modbus commands through their finish callbacks.
 */
package com.torverel.libbase.ui.config;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.OneKeySetParm;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ParamListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cleared before each save and set once any row is stored; it decides which toast and
     * preference value the save ends with.
     */
    private boolean hasSavedParams = false;
    /**
     * Position in the stored preset rows of the next write; reset to 0 when the one-key button
     * starts a run and advanced in each write's finish callback.
     */
    private int paramIndex = 0;
    private MenuCategory menuCategory;
    private VerticalSwipeRefreshLayout refreshLayout;
    private ParamListFragment paramFragment;
    private Button oneKeyButton;
    private LinearLayout oneKeyLayout;
    private NavigationBar navigationBar;

    /**
     * setupMenu reads the name back under the same extra key; a missing or empty name leaves the
     * screen without a category.
     */
    public static void start(Activity activity, String name) {
        Intent intent = new Intent(activity, ParamListActivity.class);
        intent.putExtra("INTENT_NAME", name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before setupMenu and setupListeners run, since both dereference the
        // fields findViews fills.
        setContentView(R.layout.libblebase_activity_param_list);
        findViews();
        setupMenu();
        setupListeners();
    }


    /**
     * Created anew on each resume and unregistered on pause, so time zone broadcasts are handled
     * only while the screen is in the foreground.
     */
    private ParamListActivity.TimeZoneReceiver mReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mReceiver = new ParamListActivity.TimeZoneReceiver();
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

    }

    private class TimeZoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                refreshState();
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has found the views, so the first refresh can touch the swipe layout
        // and navigation bar.
        refreshState();
    }


    /**
     * Without a Bluetooth link, the save button and one-key bar are hidden and nothing is read.
     * With a link, the busy flag is set before the time zone write, so a swipe during it is
     * ignored.
     */
    private void refreshState() {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.HIDE);
            oneKeyLayout.setVisibility(View.GONE);
            showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
        } else {
            refreshLayout.setRefreshing(true);
            refreshLayout.setTag(true);
            sendTimeZone();
        }
    }

    /**
     * Created by sendTimeZone and reused by sendNextParam, which builds its own only when none
     * exists yet.
     */
    private AES128ModbusClient client;

    private void sendTimeZone() {
        BuglyLog.e(tag, "下发系统时区：setTimeZoneHour");

        // The payload is the hour offset then the minute offset, each as 2 bytes, 4 bytes in all;
        // the offset getter is called once for each part.
        byte[] timeHex = ByteUtils.concat(
                ByteUtils.longToBytes(DateUtil.getTimeZoneOffsetHoursMinutes()[0], 2),
                ByteUtils.longToBytes(DateUtil.getTimeZoneOffsetHoursMinutes()[1], 2));
        byte[] bytes = ModbusUtils.buildOperationWriteFrame(context, "时区设置/时", timeHex, 2);

        client = new AES128ModbusClient(context);
        // Reading starts only in onFinish, so parameter values are read after the time zone
        // command has completed.
        client.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                paramFragment.startReading();
            }

            @Override
            public void onSuccess(byte[] data) {
            }

            @Override
            public void onFailure(int errorCode) {

            }
        });


    }


    private void findViews() {
        navigationBar =
                findViewById(R.id.navigation_title);
        oneKeyLayout =
                findViewById(R.id.ll_one_key_set);
        oneKeyButton =
                findViewById(R.id.btn_one_key_set);
        refreshLayout =
                findViewById(R.id.swipe_container);
        // The fragment is declared in the layout, so it is available as soon as the content view
        // is set.
        paramFragment =
                (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);

    }

    private void setupMenu() {
        refreshLayout.setColorSchemeResources(R.color.swipe_color);
        // The tag starts false, meaning no read is running; onRefresh checks it before starting
        // one.
        refreshLayout.setTag(false);

        // The stored user level is compared against each item's read privilege below.
        int userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");

        String categoryName = getIntent().getStringExtra("INTENT_NAME");
        if (TextUtils.isEmpty(categoryName)) return;

        menuCategory = MenuCategory.getMenuCategoryByName(categoryName);
        if (null == menuCategory) return;
        List<MenuItem> items = new ArrayList<>();
        // A category of sections has no items; the fragment reads its sections.
        for (MenuItem item : menuCategory.getItems() == null ? items : menuCategory.getItems()) {
            // Example: with user level 2, an item whose read privilege maps to level 3 is dropped,
            // while one mapping to 2 is kept.
            if (userLevel >= PrivilegeType.getUserLevel(item.getReadPri())) {
                items.add(item);
            }
        }
        // Replaces the category's items with the filtered list, so the fragment and
        // saveOneKeySettings see only readable items; a category with null items gets an empty
        // list.
        menuCategory.setItems(items);

        paramFragment.setCategory(menuCategory);
        navigationBar.setText(NavigationBar.Position.CENTER, menuCategory.getDescription());
        // Only the active-power, frequency and DC-injection categories get the right-hand text
        // button and a one-key bar. The bar is shown when a preset for that category was saved
        // earlier.
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_ACTIVE_PARAM).equals(menuCategory.getDescription())) {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
            if (AppPreferences.getInstance(context).getBoolean("active_reactive_power"))
                oneKeyLayout.setVisibility(View.VISIBLE);
            else
                oneKeyLayout.setVisibility(View.GONE);
        }

        if (ResourceStrings.getStringById(R.string.I18N_COMMON_FREQ_ARAM).equals(menuCategory.getDescription()) ||
                ResourceStrings.getStringById(R.string.I18N_COMMON_DC_INJECTION).equals(menuCategory.getDescription())) {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
            if (AppPreferences.getInstance(context).getBoolean("frequency_protect_setting"))
                oneKeyLayout.setVisibility(View.VISIBLE);
            else
                oneKeyLayout.setVisibility(View.GONE);
        }
        // A DC-injection category also matches the previous check, so this one runs last and its
        // own flag decides the bar's visibility.
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_DC_INJECTION).equals(menuCategory.getDescription())) {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
            if (AppPreferences.getInstance(context).getBoolean("dc_injection"))
                oneKeyLayout.setVisibility(View.VISIBLE);
            else
                oneKeyLayout.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        paramFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                // Clearing the busy flag here is what lets the next swipe or timezone refresh
                // start a new read.
                refreshLayout.setRefreshing(false);
                refreshLayout.setTag(false);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //等待上一次刷新全部完成后，继续下一刷新
                if ((boolean) refreshLayout.getTag()) return;
                // Marks the screen busy before starting, so a second swipe during the read returns
                // early.
                refreshLayout.setTag(true);
                paramFragment.startReading();
            }
        });

        oneKeyButton.setOnClickListener(this);

        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT) {
                    // Cleared here so the save result reflects only this save.
                    hasSavedParams = false;
                    // The preference key chosen for each description is the one setupMenu checks
                    // for the same description, so a save changes the bar's visibility on the next
                    // visit.
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_ACTIVE_PARAM).equals(menuCategory.getDescription())) {
                        saveOneKeySettings("active_reactive_power");
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_FREQ_ARAM).equals(menuCategory.getDescription())) {
                        saveOneKeySettings("frequency_protect_setting");
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_DC_INJECTION).equals(menuCategory.getDescription())) {
                        saveOneKeySettings("dc_injection");
                    }
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.RIGHT});

    }

    private void saveOneKeySettings(String keyOfSP) {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        }
        LiteOrm orm = BaseApp.getInstance().getOrm();
        ArrayList<OneKeySetParm> oneKeyParams = orm.query(new
                QueryBuilder<>(OneKeySetParm.class).
                whereEquals("parentId", menuCategory.getName()));
        // Existing rows for this category are deleted first, so each save replaces the preset
        // rather than adding to it.
        orm.delete(oneKeyParams);
        for (MenuItem item : menuCategory.getItems()) {
            // Blank and section rows are skipped, and disabled or hidden items are left out, so
            // only enabled, visible items are stored.
            if (!ControlType.BLANK.equals(item.getControlType())
                    && !ControlType.SECTION.equals(item.getControlType())) {
                if (!MenuItem.getEnable(item))
                    continue;
                if (!MenuItem.getVisiable(item))
                    continue;
                OneKeySetParm oneKeySetParm = new OneKeySetParm();
                oneKeySetParm.setParentId(menuCategory.getName());
                oneKeySetParm.setRegisterId(item.getRegister().getRegisterId());
                oneKeySetParm.setAddress(item.getRegister().getAddress());
                oneKeySetParm.setLength(item.getRegister().getLength());
                // The register's current value is kept as a hex string; sendNextParam turns it
                // back into bytes.
                oneKeySetParm.setValue(item.getRegister().getHexRegisterValue());
                oneKeySetParm.setName(item.getDescription());
                orm.insert(oneKeySetParm);
                hasSavedParams = true;
            }
        }
        // The flag becomes false when no item qualified, which hides the bar the next time the
        // menu is set up.
        if (hasSavedParams) {
            showLongToast(R.string.I18N_COMMON_SAVE_SUCCESSFULLY);
            AppPreferences.getInstance(context).putBoolean(keyOfSP, true);
        } else {
            AppPreferences.getInstance(context).putBoolean(keyOfSP, false);
        }
    }


    @Override
    public void onClick(View view) {
        // Builds a join point with this activity as target and the clicked view as its one
        // argument, then hands it to the click filter instead of handling the click directly.
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, view);
        onClickAroundAdvice(this, view, clickJoinPoint, FastClickFilterAspect.getInstance(),
                (ProceedingJoinPoint) clickJoinPoint);
    }

    private static JoinPoint.StaticPart joinPoint;


    static {
        // Runs at class load so joinPoint is set before any click reaches onClick.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("ParamListActivity.java", ParamListActivity.class);
        // Describes the public void onClick(View v) method that the click filter wraps.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.libbase.ui.config.ParamListActivity",
                "android.view.View",
                "v",
                "", "void"), 321);

    }

    // Woven click filter: a row whose title is the run-system item always passes,
    // other clicks pass only when they are not repeated too fast.
    private static final void onClickAroundAdvice(ParamListActivity activity, View view, JoinPoint joinPoint,
            FastClickFilterAspect aspect, ProceedingJoinPoint proceedingJoinPoint) {
        // Any Throwable thrown while handling a click is printed, the progress dialog is closed,
        // and it is not rethrown, so a failed click does not reach the caller.
        try {
            // Example: a row layout with three children whose first TextView reads the run-system
            // title skips the fast-click check and is handled at once.
            if (proceedingJoinPoint.getArgs()[0] instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) proceedingJoinPoint.getArgs()[0];
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView title = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(title.getText().toString())) {
                        onClick$proxy(activity, view, proceedingJoinPoint);
                        return;
                    }
                }
            }
            // All other clicks are dropped when FastClickChecker reports one too soon after the
            // previous click.
            if (!FastClickChecker.isFastClick()) {
                onClick$proxy(activity, view, proceedingJoinPoint);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            activity.dismissProgressDialog();
        }
    }

    private static final void onClick$proxy(ParamListActivity activity, View view, JoinPoint joinPoint) {
        // Only the one-key button starts a write; other views that pass the filter do nothing
        // here.
        if (view.getId() == activity.oneKeyButton.getId()) {
            activity.showProgressDialog(R.string.I18N_COMMON_PARAM_SETTING);
            // Each run starts from the first stored row.
            activity.paramIndex = 0;
            activity.sendNextParam();
        }
    }

    /**
     * Each call writes one stored row, and the finish callback calls it again for the next row, so
     * only one command is in flight at a time.
     */
    private void sendNextParam() {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            dismissProgressDialog();
            showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            return;
        }
        LiteOrm orm = BaseApp.getInstance().getOrm();
        // Rows are queried again on every step, and paramIndex indexes into this fresh list.
        final ArrayList<OneKeySetParm> oneKeyParams = orm.query(new
                QueryBuilder<>(OneKeySetParm.class).
                whereEquals("parentId", menuCategory.getName()));
        BuglyLog.e(tag, "一键设置参数可见可用个数： " + oneKeyParams.size());
        // With zero stored rows, the dialog is closed at once and no completion toast appears.
        if (paramIndex >= oneKeyParams.size()) {
            dismissProgressDialog();
            return;
        }
        byte[] value = ByteUtils.hexStringToBytes(oneKeyParams.get(paramIndex).getValue());
        byte[] bytes = ModbusUtils.buildWriteFrame(oneKeyParams.get(paramIndex).getAddress(), oneKeyParams.get(paramIndex).getLength(), value);
        if (null == client) client = new AES128ModbusClient(context);
        client.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onFinish() {
                // Example with 3 rows: successive finishes move the index 0→1→2→3, and at 3 the
                // dialog closes, a completion toast shows and the fragment rereads the values.
                paramIndex++;
                if (paramIndex < oneKeyParams.size()) {
                    sendNextParam();
                } else {
                    dismissProgressDialog();
                    showLongToast(R.string.I18N_COMMON_COMPLETE);
                    paramFragment.startReading();
                }
            }

            @Override
            public void onSuccess(byte[] data) {
            }

            @Override
            public void onFailure(int errorCode) {
                // Names the row that failed, taken at the current index; the index is not advanced
                // here.
                showLongToast(oneKeyParams.get(paramIndex).getName() + getString(R.string.I18N_COMMON_SET_FAILED));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the parameter fragment unchanged.
        paramFragment.onActivityResult(requestCode, resultCode, data);
    }
}
