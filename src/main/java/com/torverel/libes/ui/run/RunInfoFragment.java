/*
 * Shows run-information parameters in a child ParamListFragment, trimmed to the sections and items
 * the stored user level may read. The list refreshes on a delayed load or a swipe. The swipe
 * layout's tag serves as a busy flag: it is set true when a read starts from handler3 or a pull,
 * and set false by handler3 when the fragment is hidden or by the read-finish listener. A pull
 * while the tag is true is ignored. setupMenu and bindListeners need the child found in initViews,
 * so they run after it in onActivityCreated.
 */
package com.torverel.libes.ui.run;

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
import com.torverel.libes.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行信息  实时数据
 */
public class RunInfoFragment extends BaseFragment {

    private Context context;

    private View rootView;
    private VerticalSwipeRefreshLayout swipeLayout;
    private ParamListFragment paramFragment;
    @SuppressLint("HandlerLeak")
    protected Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isUserVisible()) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setTag(Boolean.valueOf(false));
                return;
            }
            swipeLayout.setRefreshing(true);
            swipeLayout.setTag(Boolean.valueOf(true));
            paramFragment.startReading();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libes_fragment_run, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        initViews();
        setupMenu();
        bindListeners();
    }

    private void initViews() {
        swipeLayout = (VerticalSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        paramFragment = (ParamListFragment) getChildFragmentManager().findFragmentById(R.id.param_list);
    }

    /**
     * Compares the level saved under sunaccess_user_level with each section's and item's read
     * privilege through PrivilegeType. Nothing is set on the child when the category or its
     * section list is missing.
     */
    private void setupMenu() {
        swipeLayout.setColorSchemeResources(R.color.swipe_color);
        int userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        MenuCategory category = MenuCategory.getMenuCategoryByName("I18N_COMMON_RUN_INFO");//$NON-NLS-1$
        if (category == null) return;
        List<SectionItem> sectionList = new ArrayList<>();
        List<SectionItem> sections = category.getSectionItems();
        if (sections == null) return;
        // Every section gets its item list filtered, whether or not it is kept. A section whose
        // item list is null is dropped even if its level passed. The category is changed in place
        // and then given to the child.
        for (SectionItem s : sections) {
            if (userLevel >= PrivilegeType.getUserLevel(s.getReadPri())) {
                sectionList.add(s);
            }
            List<MenuItem> items = new ArrayList<>();
            List<MenuItem> itemList = s.getItems();
            if (itemList == null) {
                sectionList.remove(s);
                continue;
            }
            for (MenuItem item : itemList) {
                if (userLevel >= PrivilegeType.getUserLevel(item.getReadPri())) {
                    items.add(item);
                }
            }
            s.setItems(items);
        }
        category.setSectionItems(sectionList);
        paramFragment.setCategory(category);
    }

    private void bindListeners() {
        paramFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                swipeLayout.setRefreshing(false);
                swipeLayout.setTag(false);
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //判断是否正在刷新数据
                if (Boolean.TRUE.equals(swipeLayout.getTag())) {
                    return;
                } else {
                    swipeLayout.setTag(true);
                    //开启手动刷新
                    paramFragment.startReading();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad= " + isUserVisible());
        // The read is delayed 300 ms, and onPause removes it if the fragment pauses first.
        handler3.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Null until initViews runs; in that case only the superclass receives the hint.
        if (paramFragment != null) {
            paramFragment.setUserVisible(isVisibleToUser);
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
        handler3.removeCallbacksAndMessages(null);
    }
}
