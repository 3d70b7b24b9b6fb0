/*
 * Displays a category's child categories in a vertical RecyclerView through CategoryAdapter. The
 * host activity supplies the category and the click listener through setters before
 * onActivityCreated. Both are read only once, when the adapter is built and wired, so calling the
 * setters later changes nothing on screen.
 */
package com.torverel.sunaccess.ui.more.config;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.config.CategoryAdapter;
import com.torverel.sunaccess.base.BaseFragment;
import com.torverel.sunaccess.bean.config.MenuCategory;

import java.util.ArrayList;

public class CategoryListFragment extends BaseFragment {

    private View rootView;
    private Activity activity;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private MenuCategory category;
    private CategoryAdapter.CategoryClickListener clickListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category_list, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setupAdapter needs the RecyclerView found by findViews, and bindListener
        // needs the adapter that setupAdapter creates.
        findViews();
        setupAdapter();
        bindListener();
    }

    private void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list);
    }

    private void setupAdapter() {
        // The activity is fetched here because the layout manager and adapter both need a context.
        activity = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CategoryAdapter(activity);
        recyclerView.setAdapter(adapter);
        // The category is normally set through setCategory before this runs, since its children
        // are read here; without it the list stays empty.
        adapter.setData(category != null ? category.getCategories() : new ArrayList<MenuCategory>());
    }

    private void bindListener() {
        // The listener is handed over as it stands at this moment; a later setClickListener call
        // is not forwarded to the adapter.
        adapter.setListener(clickListener);
    }

    public void setCategory(MenuCategory category) {
        // Only stored here; the list is filled from it in setupAdapter, not on this call.
        this.category = category;
    }

    public void setClickListener(CategoryAdapter.CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onLoadData() {
        activity = getActivity();
    }

}
