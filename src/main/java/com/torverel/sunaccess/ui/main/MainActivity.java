/*
 * Hosts four pages (home, device, history, more) in a ViewPager tied to an alpha tab indicator,
 * under a title bar whose text follows the selected page and a Bluetooth icon that opens device
 * search. Page 0 uses the application's title text, which is refreshed when search returns OK,
 * while the other pages use their indicator tab's tag. Back must be pressed twice within two
 * seconds to finish with RESULT_OK. onResume and the disconnect callback keep the Bluetooth icon
 * in step with the connection state.
 */
package com.torverel.sunaccess.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.widget.AlphaIndicator;
import com.lzy.widget.AlphaView;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.pager.MainPagerAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.ui.device.DeviceFragment;
import com.torverel.sunaccess.ui.history.HistoryFragment;
import com.torverel.sunaccess.ui.home.HomeFragment;
import com.torverel.sunaccess.ui.more.MoreFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 *
 */
public class MainActivity extends BaseActivity {

    private AlphaIndicator indicator;
    private ViewPager pager;
    private TextView titleView;
    private ImageView backView;
    private ImageView optionView;
    private MainPagerAdapter pagerAdapter;
    private MainApplication app;
    private HomeFragment homeFragment;
    private DeviceFragment deviceFragment;
    /**
     * Starts at 0, so the first back press always shows the exit hint instead of closing.
     */
    private long lastBackPressTime = 0;

    public static void start(BaseActivity activity, int requestCode) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (MainApplication) getApplication();

        initViews();
        initPages();
        initListeners();
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.vp_pages);
        indicator = (AlphaIndicator) findViewById(R.id.alpha_indicator);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (ImageView) findViewById(R.id.iv_back);
        optionView = (ImageView) findViewById(R.id.iv_option);
    }

    private void initPages() {
        backView.setVisibility(View.GONE);

        // This icon is only a starting value; onResume replaces it based on the actual connection
        // state.
        optionView.setImageResource(R.drawable.btn_bluetooth_enabled);
        optionView.setVisibility(View.VISIBLE);

        titleView.setText(app.getTitleText());
        List<Fragment> fragments = new ArrayList<>();
        homeFragment = new HomeFragment();
        fragments.add(homeFragment);
        deviceFragment = new DeviceFragment();
        fragments.add(deviceFragment);
        fragments.add(new HistoryFragment());
        fragments.add(new MoreFragment());
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // A limit of 3 keeps every other page alive next to the current one, so none of the four
        // fragments is destroyed when paging.
        pager.setOffscreenPageLimit(3);
        indicator.setViewPager(pager);
    }

    private void initListeners() {
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult matches to refresh the home title.
                SearchBluetoothActivity.launch(MainActivity.this, 1);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    titleView.setText(app.getTitleText());
                } else {
                    // The tab at the same index as the page supplies the title through its tag.
                    AlphaView alphaView = (AlphaView) indicator.getChildAt(position);
                    titleView.setText(alphaView.getTag().toString());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        // With presses at t and t+1500 ms the screen finishes. With presses at t and t+2500 ms the
        // hint shows again and the timestamp is reset.
        if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
            showToast(R.string.exti_system_hint);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            setResult(RESULT_OK);
            finish();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The title is refreshed only when page 0 is showing, because other pages take their
        // titles from tabs.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (pager != null && pager.getCurrentItem() == 0) {
                titleView.setText(app.getTitleText());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only pages 0 and 1 are checked, and only a fragment whose dataLoaded is still false gets
        // the flag set.
        if (pager.getCurrentItem() == 0 && !homeFragment.dataLoaded) {
            homeFragment.dataLoaded = true;
        } else if (pager.getCurrentItem() == 1 && !deviceFragment.dataLoaded) {
            deviceFragment.dataLoaded = true;
        }

        if (app.getBluetoothHelper().isConnected()) {
            optionView.setImageResource(R.drawable.btn_bluetooth_enabled);
        } else {
            optionView.setImageResource(R.drawable.btn_bluetooth_unabled);
        }
    }

    @Override
    protected void onBluetoothDisconnected() {
        super.onBluetoothDisconnected();

        // Changes the icon immediately on disconnect, without waiting for the next onResume.
        optionView.setImageResource(R.drawable.btn_bluetooth_unabled);
    }
}
