/*
 * Hosts four tab pages, home, run, history and more, in a ViewPager kept in step with a
 * CommonTabLayout in both directions. The centre title shows the user id on the first page and the
 * tab title elsewhere. The right icon shows the Bluetooth link state, refreshed on resume and on
 * disconnect, and tapping it finishes with RESULT_OK. Back must be pressed twice within two
 * seconds to finish with RESULT_CANCELED.
 */
package com.torverel.libpv.ui.main;

import android.content.Intent;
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
import com.torverel.libpv.R;
import com.torverel.libpv.pager.FragmentTabAdapter;
import com.torverel.libpv.ui.history.HistoryFragment;
import com.torverel.libpv.ui.home.HomeFragment;
import com.torverel.libpv.ui.more.MoreFragment;
import com.torverel.libpv.ui.run.RunFragment;
import com.elmelin.widget.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面.
 */

public class MainActivity extends BaseActivity {

    /**
     * Loaded from a resource array whose length drives the tab loop, so it must not have more
     * entries than the four icons or the four fragments.
     */
    private String[] tabTitles;
    /**
     * Indexed in parallel with tabTitles and the fragment order: home, run, history, more.
     */
    private int[] normalIcons = new int[]{
            R.mipmap.libpv_home_normal,
            R.mipmap.libpv_run_normal,
            R.mipmap.libpv_history_normal,
            R.mipmap.libpv_more_normal};
    private int[] selectedIcons = new int[]{
            R.mipmap.libpv_home_selected,
            R.mipmap.libpv_run_selected,
            R.mipmap.libpv_history_selected,
            R.mipmap.libpv_more_selected};
    private ArrayList<CustomTabEntity> tabItems = new ArrayList<>();

    private ViewPager viewPager;
    private CommonTabLayout tabLayout;
    private NavigationBar navigationBar;
    private FragmentTabAdapter pagerAdapter;
    /**
     * Kept so onResume can mark the current page visible; the history fragment is not kept because
     * onResume never handles page 2.
     */
    private HomeFragment homeFragment;
    private RunFragment runFragment;
    private MoreFragment moreFragment;

    /**
     * Starting at 0 makes the first back press always show the hint.
     */
    private long lastBackPressTime = 0L;
    /**
     * App-wide singleton; its Bluetooth object decides the right icon in onResume.
     */
    private BaseApp connectionManager;

    public static void start(BaseActivity activity, int requestCode) {
        Intent starter = new Intent(activity, MainActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing saved fragment state before super.onCreate means nothing is restored, so the
        // fragments built in setupTabs are the ones shown and held in the fields.
        if (null != savedInstanceState) {
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_main);

        connectionManager = BaseApp.getInstance();

        bindViews();
        setupTabs();
        setupListeners();
    }

    private void bindViews() {
        viewPager = findViewById(R.id.vp_pages);
        tabLayout = findViewById(R.id.alpha_indicator);
        navigationBar = findViewById(R.id.navigation_title);
    }

    private void setupTabs() {
        // The icon starts in the connected style; onResume then sets it from the real link state.
        navigationBar.setType(NavigationBar.Position.LEFT, NavigationBar.Type.HIDE);
        navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libpv_btn_bluetooth_enabled);
        navigationBar.setTintColor(getResources().getColor(R.color.brand_color), NavigationBar.Position.RIGHT);
        navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.IMAGE);
        navigationBar.setText(NavigationBar.Position.CENTER, BaseApp.getInstance().getUserId());

        tabTitles = getResources().getStringArray(R.array.libpv_home_tabs);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(homeFragment = new HomeFragment());
        fragments.add(runFragment = new RunFragment());
        fragments.add(new HistoryFragment());
        fragments.add(moreFragment = new MoreFragment());

        for (int i = 0; i < tabTitles.length; i++) {
            tabItems.add(new TabEntity(tabTitles[i], selectedIcons[i], normalIcons[i]));
        }

        pagerAdapter = new FragmentTabAdapter(this, getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 around the current page covers all four pages, so none is destroyed while
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setTabData(tabItems);
    }

    private void setupListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                // Finishes with RESULT_OK whether or not Bluetooth is connected.
                if (position == NavigationBar.Position.RIGHT) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, NavigationBar.Position.RIGHT);

        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int position) {

            }

            @Override
            public void onTabSelect(int position) {
                // Tab clicks move the pager and onPageSelected moves the indicator back, so swipes
                // and tab clicks both keep the two in step.
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 repeats the user id title from setupTabs; other pages use the tab title
                // at the same index.
                if (position == 0) {
                    navigationBar.setText(NavigationBar.Position.CENTER, BaseApp.getInstance().getUserId());
                } else {
                    navigationBar.setText(NavigationBar.Position.CENTER, tabTitles[position]);
                }
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at time t shows the hint and stores t; another at t + 1500 ms
            // finishes, while one at t + 2500 ms shows the hint again and restarts the window.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                showLongToast(R.string.I18N_COMMON_EXTI_SYSTEM_HINT);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        // Keys other than back keep the base behaviour.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the current page's fragment is marked visible, and only if it is not already; page
        // 2 has no branch.
        if (viewPager.getCurrentItem() == 0 && !homeFragment.isUserVisible()) {
            homeFragment.setUserVisible(true);
        } else if (viewPager.getCurrentItem() == 1 && !runFragment.isUserVisible()) {
            runFragment.setUserVisible(true);
        } else if (viewPager.getCurrentItem() == 3 && !moreFragment.isUserVisible()) {
            moreFragment.setUserVisible(true);
        }
        // The link may have changed while the screen was away, so the icon is rebuilt from the
        // current state.
        if (connectionManager.getBluetooth().isConnected()) {
            navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libpv_btn_bluetooth_enabled);
            navigationBar.setTintColor(getResources().getColor(R.color.brand_color), NavigationBar.Position.RIGHT);
        } else {
            navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libpv_btn_bluetooth_unabled);
            navigationBar.setTintColor(getResources().getColor(R.color.disable_color), NavigationBar.Position.RIGHT);
        }
    }

    @Override
    protected void onBluetoothDisconnected() {
        super.onBluetoothDisconnected();
        navigationBar.setImageResource(NavigationBar.Position.RIGHT, R.drawable.libpv_btn_bluetooth_unabled);
        navigationBar.setTintColor(getResources().getColor(R.color.disable_color), NavigationBar.Position.RIGHT);
    }

}
