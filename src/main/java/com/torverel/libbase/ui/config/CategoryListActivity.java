/*
 * Shows one level of the parameter menu, named by an intent extra, and reads its register values
 * over Bluetooth. onCreate looks up the named menu, keeps only the subcategories the stored user
 * level may read, and hands the menu to the embedded CategoryListFragment. onPostCreate then
 * starts the first read. The swipe layout's tag holds a Boolean busy flag shared by the first
 * read, pull-to-refresh and the fragment's load-finished callback, so that a second read does not
 * start while one is running. A tap opens either a deeper level of this activity or the parameter
 * list.
 */
package com.torverel.libbase.ui.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import com.torverel.libbase.adapter.config.CategoryListAdapter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.resourcelib.R;
import com.elmelin.widget.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示参数分类菜单
 */

public class CategoryListActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private CategoryListFragment categoryListFragment;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;

    /**
     * @param intent_name 要显示的菜单名称
     */
    public static void start(Activity activity, String intent_name) {
        // The name travels as the INTENT_NAME extra, which loadCategory reads to find the menu to
        // show.
        Intent intent = new Intent(activity, CategoryListActivity.class);
        intent.putExtra("INTENT_NAME", intent_name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_category_list);
        // findViews has to run first, since loadCategory and setListeners use the navigation bar,
        // swipe layout and fragment that it looks up.
        findViews();
        loadCategory();
        setListeners();
    }

    private void setListeners() {
        categoryListFragment.setItemClickListener(new CategoryListAdapter.OnCategoryClickListener() {
            @Override
            public void onCategorySelected(MenuCategory category) {
                // A category with subcategories opens another level of this screen. One with only
                // items or sections opens the parameter list. One with neither does nothing.
                if (category.getCategories().size() > 0) {
                    start(CategoryListActivity.this, category.getName());
                } else if ((category.getItems() == null ? category.getSectionItems() : category.getItems()).size() > 0) {
                    ParamListActivity.start(CategoryListActivity.this, category.getName());
                }
            }
        });
        categoryListFragment.setLoadListener(new CategoryListFragment.LoadFinishedListener() {
            @Override
            public void onLoadFinished() {
                // Clears both the spinner and the busy flag, so the next pull can start a new
                // read.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setTag(Boolean.valueOf(false));
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running read is ignored. loadCategory sets the tag to a Boolean
                // before this listener is attached, and only Booleans are ever stored in it, so
                // the cast always finds one.
                if ((Boolean) swipeRefreshLayout.getTag()) {
                    return;
                }
                swipeRefreshLayout.setTag(Boolean.valueOf(true));
                categoryListFragment.startReading();
            }
        });
    }

    private void loadCategory() {
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color);
        swipeRefreshLayout.setTag(Boolean.valueOf(false));
        int userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        String intent_name = getIntent().getStringExtra("INTENT_NAME");
        if (!TextUtils.isEmpty(intent_name)) {
            MenuCategory menuCategory = MenuCategory.getMenuCategoryByName(intent_name);
            // An unknown name, or a menu without subcategories, returns here and leaves the
            // fragment without a category and the title unchanged.
            if (null == menuCategory || null == menuCategory.getCategories()) return;

            List<MenuCategory> list = new ArrayList<>();
            for (MenuCategory category : menuCategory.getCategories()) {
                // A subcategory is kept when the user's level is at least the level of its read
                // privilege. For example, user level 2 keeps a category whose privilege maps to 1
                // or 2 and drops one that maps to 3.
                if (userLevel >= PrivilegeType.getUserLevel(category.getReadPri()))
                    list.add(category);
            }
            // The filtered list replaces the menu's own subcategories, so the fragment lists and
            // reads only the kept ones.
            menuCategory.setCategories(list);
            categoryListFragment.setCategory(menuCategory);
            navigationBar.setText(NavigationBar.Position.CENTER, menuCategory.getDescription());
        }
    }

    private void findViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
        swipeRefreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        categoryListFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.category_list);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reading starts only after onCreate has passed the category to the fragment.
        refreshData();
    }

    private void refreshData() {
        // Without a connection only a toast is shown. The busy flag stays false, so a later pull
        // still tries to read.
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setTag(Boolean.valueOf(true));
        categoryListFragment.startReading();
    }
}
