/*
 * Shows the run-information screen: a child ParamListFragment lists the "I18N_COMMON_RUN_INFO"
 * menu category, filtered by the stored user level, and a swipe-to-refresh layout starts reading.
 * Setup runs in onActivityCreated in a fixed order, finding views first because menu setup and
 * listeners use them. The swipe layout's tag is the shared "reading in progress" flag: it is set
 * true when a read starts and false when ParamListFragment reports completion. loadData posts a
 * delayed message whose handler starts reading only if the page is still visible, and onPause
 * drops any pending message.
 */
package com.torverel.libpv.ui.run;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.bean.config.SectionItem;
import com.torverel.libbase.ui.config.ParamListFragment;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libpv.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行信息页面
 */
public class RunFragment extends BaseFragment {
    private Context context;

    private View rootView;
    private VerticalSwipeRefreshLayout swipeRefresh;

    private ParamListFragment paramList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the tag field inherited from BaseFragment as the log tag for the BuglyLog calls
        // below.
        tag = RunFragment.class.getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.libpv_fragment_run, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before populateMenu, which needs it to read the stored user level.
        context = getActivity();

        findViews();
        populateMenu();
        setupListeners();
    }

    private void findViews() {
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        // The list is a child fragment declared in this layout, so it is found through the child
        // fragment manager.
        paramList = (ParamListFragment) getChildFragmentManager().findFragmentById(R.id.param_list);
    }

    private void populateMenu() {
        swipeRefresh.setColorSchemeResources(R.color.swipe_color);

        // Each read privilege is turned into a level by PrivilegeType.getUserLevel and compared
        // with this stored level.
        int level = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        MenuCategory category = MenuCategory.getMenuCategoryByName("I18N_COMMON_RUN_INFO");
        // With no category or no section list, setup returns early and the list never receives a
        // category, but setupListeners still runs.
        if (category == null) {
            return;
        }
        List<SectionItem> sectionItems = new ArrayList<>();
        List<SectionItem> categorySectionItems = category.getSectionItems();
        if (categorySectionItems == null) {
            return;
        }
        // 按用户读权限过滤分组与菜单项
        for (SectionItem sectionItem : categorySectionItems) {
            // A section is kept when the user level is at least its read level; at user level 2, a
            // section needing level 3 is left out. Its items are still filtered below.
            if (level >= PrivilegeType.getUserLevel(sectionItem.getReadPri())) {
                sectionItems.add(sectionItem);
            }
            List<MenuItem> menuItems = new ArrayList<>();
            List<MenuItem> allItems = sectionItem.getItems();
            if (allItems == null) {
                // A section with null items is left out, and the others are still shown.
                sectionItems.remove(sectionItem);
                continue;
            }
            for (MenuItem menuItem : allItems) {
                if (level >= PrivilegeType.getUserLevel(menuItem.getReadPri())) {
                    menuItems.add(menuItem);
                }
            }
            // The filtered lists are written back into the SectionItem and MenuCategory objects
            // obtained from MenuCategory, rather than into copies.
            sectionItem.setItems(menuItems);
        }
        category.setSectionItems(sectionItems);
        paramList.setCategory(category);
    }

    private void setupListeners() {
        paramList.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                // Clearing the tag lets the next pull start a new read.
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setTag(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // tag未设置时视为未在刷新
                boolean isRefreshing = Boolean.TRUE.equals(swipeRefresh.getTag());
                // A pull made while a read is running is ignored, so startReading is not called
                // twice.
                if (isRefreshing) {
                    return;
                }
                // Marked before reading starts, so a pull that arrives during the read sees it as
                // running.
                swipeRefresh.setTag(true);
                paramList.startReading();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler4 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the page is hidden when the delay ends, the indicator and flag are cleared and no
            // read is started.
            if (!isUserVisible()) {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setTag(false);
            } else {
                swipeRefresh.setRefreshing(true);
                swipeRefresh.setTag(true);
                paramList.startReading();
            }
        }
    };

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad= " + isUserVisible());
        // The read is deferred by 300 ms, and the visibility check happens in the handler when the
        // message arrives.
        handler4.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // paramList is assigned only in onActivityCreated, and ViewPager can call this earlier, so
        // the null check is needed.
        if (paramList != null) {
            paramList.setUserVisible(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag, "onResume isVisible=" + isUserVisible());
    }

    @Override
    public void onPause() {
        super.onPause();
        BuglyLog.e(tag, "onPause");
        // Removes the delayed loadData message so that no read starts after the fragment is
        // paused.
        handler4.removeCallbacksAndMessages(null);
    }
}
