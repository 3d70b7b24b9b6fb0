/*
 * Hosts ParamListFragment for one category. In onCreate, the category named by the intent extra is
 * looked up, reduced to the items the stored user level may read, and passed to the fragment.
 * onPostCreate then starts the first register read with the refresh spinner showing. The fragment
 * reports the end of each read run through RefreshCallback, which hides the spinner. A
 * pull-to-refresh starts a new run, so every spinner start is paired with a run that ends by
 * turning it off.
 */
package com.torverel.sunaccess.ui.more.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.common.util.ConfigStore;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.config.MenuCategory;
import com.torverel.sunaccess.bean.config.MenuItem;
import com.torverel.sunaccess.bean.config.PrivilegeType;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ParamListActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backButton;
    private ParamListFragment listFragment;
    private VerticalSwipeRefreshLayout refreshLayout;

    /**
     * As in CategoryListActivity, only the category name travels in the intent.
     */
    public static void start(Activity activity, String name) {
        Intent intent = new Intent(activity, ParamListActivity.class);
        intent.putExtra("INTENT_NAME", name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_list);
        // findViews must come first because initData and bindListeners both use the views and the
        // fragment it looks up.
        findViews();
        initData();
        bindListeners();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The spinner is switched on by hand because this first read is not started by a swipe;
        // onRefreshDone switches it off again.
        refreshLayout.setRefreshing(true);
        // This runs after onCreate, so the category handed over in initData is already set on the
        // fragment when the first read starts.
        listFragment.startReading();
    }

    private void findViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        refreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        listFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void initData() {
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        int userLevel = ConfigStore.getInstance(context).getInt("user_level");
        String categoryName = getIntent().getStringExtra("INTENT_NAME");
        if (!TextUtils.isEmpty(categoryName)) {
            MenuCategory category = MenuCategory.getMenuCategoryByName(categoryName);
            // If the name is empty or unknown the fragment gets no category, builds no register
            // blocks, and its read run finishes on the first message, hiding the spinner.
            if (category != null) {
                // Keep only the items the current user level may read
                List<MenuItem> list = new ArrayList<>();
                for (MenuItem x : category.getItems()) {
                    // For example, at user level 2 an item whose read privilege maps to 3 is
                    // removed and never shown or read.
                    if (userLevel >= PrivilegeType.getUserLevel(x.getReadPri())) {
                        list.add(x);
                    }
                }
                category.setItems(list);
                listFragment.setCategory(category);
                titleView.setText(category.getDescription());
            }
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without this callback the spinner would stay on after a run, since only the fragment
        // knows when reading ends.
        listFragment.setListener(new ParamListFragment.RefreshCallback() {
            @Override
            public void onRefreshDone() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a new run; a run still in progress is dropped by the
                // fragment's run counter.
                listFragment.startReading();
            }
        });
    }

}
