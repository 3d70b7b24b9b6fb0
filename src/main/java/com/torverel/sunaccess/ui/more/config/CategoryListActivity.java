/*
 * Shows one level of the configuration menu tree. The category named by the intent extra is looked
 * up, and its subcategories are filtered by the stored user level. The result goes to the
 * CategoryListFragment declared in the layout. Tapping a subcategory either opens another instance
 * of this screen one level deeper or, for a category with parameter items, opens
 * ParamListActivity, so the tree is walked by stacking activities.
 */
package com.torverel.sunaccess.ui.more.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.common.util.ConfigStore;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.config.CategoryAdapter;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.config.MenuCategory;
import com.torverel.sunaccess.bean.config.PrivilegeType;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backButton;
    private CategoryListFragment listFragment;

    /**
     * The name is the only state passed on; each new screen looks its category up again from it
     * and filters it afresh.
     */
    public static void start(Activity activity, String name) {
        Intent intent = new Intent(activity, CategoryListActivity.class);
        intent.putExtra("INTENT_NAME", name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        // The level is read once per screen, so a change to the stored level shows only on screens
        // opened afterwards.
        int userLevel = ConfigStore.getInstance(context).getInt("user_level");
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The fragment exists once setContentView has run, and it must get its category and
        // listener in this method because it reads both only in its onActivityCreated.
        listFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.category_list);

        String categoryName = getIntent().getStringExtra("INTENT_NAME");
        // With an empty name or an unknown category the title is left unset and the fragment shows
        // an empty list.
        if (!TextUtils.isEmpty(categoryName)) {
            MenuCategory category = MenuCategory.getMenuCategoryByName(categoryName);
            if (category != null && category.getCategories() != null) {
                // Keep only the subcategories the current user level may read
                List<MenuCategory> menu = new ArrayList<>();
                for (MenuCategory child : category.getCategories()) {
                    // For example, at user level 2 a child whose read privilege maps to 2 is kept
                    // and one mapping to 3 is dropped.
                    if (userLevel >= PrivilegeType.getUserLevel(child.getReadPri())) {
                        menu.add(child);
                    }
                }
                // The category's child list is replaced by the filtered one, so the fragment and
                // the click handler only ever see readable children.
                category.setCategories(menu);
                listFragment.setCategory(category);
                listFragment.setClickListener(new CategoryAdapter.CategoryClickListener() {
                    @Override
                    public void onCategoryClick(MenuCategory category) {
                        // Subcategories take precedence over items, and a child with neither does
                        // nothing on tap; the child's own children are filtered when the next
                        // screen opens.
                        if (category.getCategories().size() > 0) {
                            CategoryListActivity.start(CategoryListActivity.this, category.getName());
                        } else if (category.getItems().size() > 0) {
                            ParamListActivity.start(CategoryListActivity.this, category.getName());
                        }
                    }
                });
                titleView.setText(category.getDescription());
            }
        }
    }

}
