/*
 * Base list adapter holding an untyped item list; setItems swaps the list and refreshes the view,
 * and subclasses supply getView.
 */
package com.torverel.libbase.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BaseListAdapter extends BaseAdapter {
    protected List items;
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Has no null guard: with no list set, or with an index out of range, List.get throws.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Returns the recycled view unchanged, which is null when none is passed.
        return view;
    }
}
