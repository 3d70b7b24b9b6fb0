/*
 * Shows the history menu as a list built from three parallel resource arrays of names, activity
 * class names and icons. Each row gets an Intent for the activity whose class name sits at the
 * same index, with the row name as the INTENT_NAME extra. A click starts that Intent when one is
 * present. onCreateView finds the views, builds the data and then attaches the click listener in
 * that order, because the listener needs the adapter that initData creates.
 */
package com.torverel.libpv.ui.history;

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
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.list.HistoryListAdapter;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：历史页面
 */

public class HistoryFragment extends BaseFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private HistoryListAdapter adapter;
    private List<CommonItemBean> itemList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag set here is used by the log calls in loadData and onResume.
        tag = HistoryFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libpv_fragment_history, container, false);
        findViews();
        initData();
        setItemClickListener();
        return rootView;
    }

    private void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_history);
    }

    private void initData() {
        itemList = new ArrayList<>();
        String[] names = getActivity().getResources().getStringArray(R.array.libpv_history_item_name_list);
        String[] classes = getActivity().getResources().getStringArray(R.array.libpv_history_class_name_list);
        // 图标
        TypedArray typedArray = getResources().obtainTypedArray(R.array.libpv_history_item_icon_list);
        int len = typedArray.length();
        int[] resIds = new int[len];
        // Icon ids are copied out before the typed array is recycled; a missing resource gives id
        // 0.
        for (int i = 0; i < len; i++) {
            resIds[i] = typedArray.getResourceId(i, 0);
        }
        // 释放资源
        typedArray.recycle();
        // Names drive the loop, so the class array and the icon array must have at least as many
        // entries as names, or indexing throws.
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            CommonItemBean item = new CommonItemBean();
            item.setName(name);
            item.setIcon(resIds[i]);
            item.setArrow(true);
            try {
                // Class.forName needs the fully qualified class name from the resource array.
                Class intentClass = Class.forName(classes[i]);
                Intent intent = new Intent(getActivity(), intentClass);
                intent.putExtra("INTENT_NAME", item.getName());
                item.setIntent(intent);
            } catch (ClassNotFoundException e) {
                // 找不到对应页面时，该项不设置跳转
            }
            // A row whose class cannot be found is still added, but with no Intent, so clicking it
            // does nothing.
            itemList.add(item);
        }
        adapter = new HistoryListAdapter(getActivity());
        adapter.setItems(itemList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration decor = new DividerItemDecoration(getResources().getDrawable(R.drawable.libpv_shape_divider_line), false, true);
        recyclerView.addItemDecoration(decor);
        recyclerView.setAdapter(adapter);
    }

    private void setItemClickListener() {
        adapter.setOnItemClickListener(new HistoryListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, CommonItemBean item) {
                if (item.getIntent() != null) {
                    getActivity().startActivity(item.getIntent());
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Lazy loading only logs here; the list itself is already built in onCreateView.
        BuglyLog.e(tag, "lazyLoad");
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag, "onResume isVisible=" + isUserVisible());
    }
}
