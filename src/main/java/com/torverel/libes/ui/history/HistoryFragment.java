/*
 * Shows a list of history entries built from three parallel resource arrays (names, target
 * activity class names and icons) and opens the matching activity when a row is tapped.
 * onCreateView finds the RecyclerView first, then builds the rows and adapter, then attaches the
 * click listener, which needs the adapter to exist.
 */
package com.torverel.libes.ui.history;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libes.R;
import com.torverel.libes.adapter.CommonItemAdapter;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private List<CommonItemBean> items;
    private CommonItemAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag labels the log lines written by loadData and onResume.
        tag = HistoryFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libes_fragment_history, container, false);
        initViews();
        initData();
        initListeners();
        return rootView;
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rv_history);

    }

    /**
     * 初始化数据
     */
    private void initData(){
        items = new ArrayList<>();
        // This local array shadows the items field; this.items is the list handed to the adapter.
        String[] items ;
        String[] activities;
        items = getActivity().getResources().getStringArray(R.array.libes_history_item_name_list);
        activities = getActivity().getResources().getStringArray(R.array.libes_history_class_name_list);
        TypedArray array = getResources().obtainTypedArray(R.array.libes_history_item_icon_list);
        int[] res = new int[array.length()];
        // getResourceId returns 0 for an entry that is not a resource reference.
        for (int index = 0; index < res.length; index++) {
            res[index] = array.getResourceId(index, 0);
        }
        // The TypedArray is recycled once the ids are copied into res.
        array.recycle();

        // The class and icon arrays must have at least as many entries as the name array, or the
        // indexing below throws.
        for (int index = 0; index < items.length; index++) {
            String name = items[index];
            CommonItemBean item = new CommonItemBean();
            item.setName(name);
            item.setIcon(res[index]);
            item.setArrow(true);
            try {
                // A class name that cannot be found leaves the row without an intent, so tapping
                // it does nothing.
                Intent intent = new Intent(getActivity(), Class.forName(activities[index]));
                // The opened activity receives the row's name under INTENT_NAME.
                intent.putExtra("INTENT_NAME", item.getName());
                item.setIntent(intent);
            } catch (ClassNotFoundException e) {
            }

            this.items.add(item);
        }
        adapter = new CommonItemAdapter(getActivity());
        adapter.setItems(this.items);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(
                getResources().getDrawable(R.drawable.libes_shape_divider_line), false, true);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 初始化控件监听器
     */
    private void initListeners(){
        adapter.setOnItemClickListener(new CommonItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, CommonItemBean item) {
                if (item.getIntent() != null) {
                    getActivity().startActivity(item.getIntent());
                }
            }
        });
    }

    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad");
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag, "onResume");
    }
}
