/*
 * Builds the rows of a "More" screen from PinnedBaseBean items supplied through BaseListAdapter.
 * Items whose type is 1 are section headers inflated from a section layout with nothing bound to
 * them. Any other item is read as a CommonItemBean showing a name looked up by resource name, an
 * icon and an optional arrow. Item rows cache their views in a holder stored in the view tag, and
 * no view type is pinned.
 */
package com.torverel.libpv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.base.BaseListAdapter;
import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.bean.PinnedBaseBean;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;

import de.halfbit.pinnedsection.PinnedSectionListView;

/**
 * “更多”页面adapter
 */
public class MoreListAdapter extends BaseListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;
    private LayoutInflater inflater;

    public MoreListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PinnedBaseBean bean = (PinnedBaseBean) getItem(position);
        // 类型1为分组标题
        if (bean.getType() == 1) {
            if (convertView == null) {
                // The header layout is static, so a reused header view is returned without
                // rebinding.
                convertView = inflater.inflate(R.layout.libpv_adapter_more_list_section, null);
            }
        } else {
            MoreItemHolder holder;
            if (convertView == null) {
                holder = new MoreItemHolder();
                convertView = inflater.inflate(R.layout.libblebase_adapter_more_list_item, null);
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.iconView = convertView.findViewById(R.id.iv_icon);
                holder.arrowView = convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                // Relies on getItemViewType keeping headers and items in separate recycle pools,
                // so a convertView reaching here was built by this branch and carries a
                // MoreItemHolder.
                holder = (MoreItemHolder) convertView.getTag();
            }
            CommonItemBean item = (CommonItemBean) getItem(position);
            // The stored name is a string resource name that is resolved at display time, not
            // literal text.
            holder.nameView.setText(ResourceStrings.getStringByName(item.getName()));
            holder.iconView.setImageResource(item.getIcon());
            // GONE rather than INVISIBLE, so rows without an arrow reserve no space for it.
            holder.arrowView.setVisibility(item.hasArrow() ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        PinnedBaseBean bean = (PinnedBaseBean) getItem(position);
        // ListView requires this value to lie in 0 to getViewTypeCount()-1, so items use 0 and
        // headers use 1.
        return bean.getType();
    }

    @Override
    public int getViewTypeCount() {
        // One type for section headers and one for menu items.
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // False for every type, so headers scroll away instead of sticking at the top.
        return false;
    }

    class MoreItemHolder {
        private TextView nameView;
        private ImageView iconView;
        private ImageView arrowView;
    }
}
