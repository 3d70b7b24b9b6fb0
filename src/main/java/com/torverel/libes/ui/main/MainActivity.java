/*
 * Hosts four pages (home, run info, history, more) in a ViewPager kept in step with a tab bar,
 * under a navigation bar whose title and right-hand Bluetooth icon it keeps current. onCreate
 * drops saved fragment state, then binds views, builds the tabs and pages, and wires listeners, in
 * that order. Tab taps move the pager, and page changes select the tab and set the title. The
 * right icon closes with RESULT_OK, and two back presses within 2000 ms close with
 * RESULT_CANCELED. The icon follows the connection state on resume and on disconnect.
 */
package com.torverel.libes.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.base.TabEntity;
import com.torverel.libes.R;
import com.torverel.libes.tabs.TabPagerAdapter;
import com.torverel.libes.ui.history.HistoryFragment;
import com.torverel.libes.ui.home.HomeFragment;
import com.torverel.libes.ui.more.MoreFragment;
import com.torverel.libes.ui.run.RunInfoFragment;
import com.elmelin.widget.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面
 *
 */
public class MainActivity extends BaseActivity {

    private ViewPager pager;
    private NavigationBar navigationBar;
    private CommonTabLayout tabLayout;

    private TabPagerAdapter pagerAdapter;

    /**
     * The application instance, used here to read the Bluetooth connection state on resume.
     */
    private BaseApp bluetoothManager;
    /** fragments */
    private HomeFragment homeFragment;
    private MoreFragment moreFragment;
    private RunInfoFragment runFragment;

    /** tabs */
    private String[] tabTitles;
    /**
     * Indexed by tab position; both icon arrays hold four entries, one per page.
     */
    private int[] normalIcons = new int[]{
            R.mipmap.libes_home_normal,
            R.mipmap.libes_run_normal,
            R.mipmap.libes_history_normal,
            R.mipmap.libes_more_normal};
    private int[] selectedIcons = new int[]{
            R.mipmap.libes_home_selected,
            R.mipmap.libes_run_selected,
            R.mipmap.libes_history_selected,
            R.mipmap.libes_more_selected};
    private ArrayList<CustomTabEntity> tabEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing saved fragment state before super.onCreate stops the fragment manager from
        // restoring old page fragments, so the instances created in setupPages are the ones the
        // pager shows and the fields refer to.
        if (null != savedInstanceState) {
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_main);

        bluetoothManager = BaseApp.getInstance();
        bindViews();
        setupPages();
        bindListeners();
    }

    private void bindViews() {
        pager = (ViewPager) findViewById(R.id.vp_pages);
        tabLayout = (CommonTabLayout) findViewById(R.id.alpha_indicator);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
    }

    private void setupPages() {
        tabTitles = getResources().getStringArray(R.array.libes_home_tabs);
        // The title array drives the loop, so it must not have more entries than the icon arrays,
        // or the loop indexes past them.
        for (int i = 0; i < tabTitles.length; i++) {
            tabEntries.add(new TabEntity(tabTitles[i], selectedIcons[i], normalIcons[i]));
        }
        tabLayout.setTabData(tabEntries);

        navigationBar.setType(NavigationBar.Position.LEFT, NavigationBar.Type.HIDE);
        navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libes_btn_bluetooth_enabled);
        navigationBar.setTintColor(getResources().getColor(R.color.brand_color),
                new NavigationBar.Position[]{NavigationBar.Position.RIGHT});
        navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.IMAGE);
        // The centre shows the user id for the first page and the tab title for the others, as
        // onPageSelected repeats.
        navigationBar.setText(NavigationBar.Position.CENTER, BaseApp.getInstance().getUserId());

        // 主页/运行/记录/更多
        List<Fragment> fragments = new ArrayList<>();
        homeFragment = new HomeFragment();
        fragments.add(homeFragment);
        runFragment = new RunInfoFragment();
        fragments.add(runFragment);
        fragments.add(new HistoryFragment());
        moreFragment = new MoreFragment();
        fragments.add(moreFragment);
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive whichever one is shown.
        pager.setOffscreenPageLimit(3);
    }

    private void bindListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                // Only the right icon is registered, and it closes this screen with RESULT_OK.
                if (position == NavigationBar.Position.RIGHT) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.RIGHT});

        // Tab taps move the pager, and page changes from taps or swipes select the matching tab,
        // so the two stay in step.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    navigationBar.setText(NavigationBar.Position.CENTER, BaseApp.getInstance().getUserId());
                else navigationBar.setText(NavigationBar.Position.CENTER, tabTitles[position]);
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Zero makes the first back press always show the exit hint.
     */
    private long lastBackPressTime = 0L;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 2000 ms exits: presses 1500 ms apart close the screen, while
            // presses 2500 ms apart show the hint again and restart the window.
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                showLongToast(R.string.I18N_COMMON_EXTI_SYSTEM_HINT);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        // Keys other than a back key-down go to the base class.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当前为首页时恢复片段的可见状态
        if (pager.getCurrentItem() == 0 && !homeFragment.isUserVisible()) {
            homeFragment.setUserVisible(true);
        } else if (pager.getCurrentItem() == 1 && !runFragment.isUserVisible()) {
            runFragment.setUserVisible(true);
        }

        // The icon is refreshed on resume because the connection can change while the screen is
        // away. The disconnected branch here sets the disabled tint.
        if (bluetoothManager.getBluetooth().isConnected()) {
            navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libes_btn_bluetooth_enabled);
            navigationBar.setTintColor(getResources().getColor(R.color.brand_color),
                    new NavigationBar.Position[]{NavigationBar.Position.RIGHT});
        } else {
            navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libes_btn_bluetooth_unabled);
            navigationBar.setTintColor(getResources().getColor(R.color.disable_color),
                    new NavigationBar.Position[]{NavigationBar.Position.RIGHT});
        }
    }

    /**
     * 蓝牙断开时将右侧图标置为不可用状态
     */
    @Override
    protected void onBluetoothDisconnected() {
        // Calls the base handler first, then switches to the disabled icon and tint that onResume
        // also uses.
        super.onBluetoothDisconnected();
        navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libes_btn_bluetooth_unabled);
        navigationBar.setTintColor(getResources().getColor(R.color.disable_color),
                new NavigationBar.Position[]{NavigationBar.Position.RIGHT});
    }
}
