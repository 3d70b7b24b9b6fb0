/*
 * Builds rows for a PinnedSectionListView menu of section headers and common items, taking each
 * item from the base adapter's getItem. Every item is a PinnedBaseBean whose type picks the
 * layout. Type 1 gets a header layout that is reused unchanged; any other type is read as a
 * CommonItemBean whose name is looked up as a string resource name and shown with its icon and an
 * optional arrow. No view type is pinned, so headers scroll like ordinary rows.
 */
package com.torverel.libes.logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.bean.PinnedBaseBean;
import com.torverel.libbase.base.BaseListAdapter;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;

import de.halfbit.pinnedsection.PinnedSectionListView;

public class PinnedMoreAdapter extends BaseListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private LayoutInflater inflater;
    private Context context;

    public PinnedMoreAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PinnedBaseBean bean = (PinnedBaseBean) getItem(position);
        // Header rows carry no item data, so a recycled header view is returned as it is.
        if (bean.getType() == 1) {
            return convertView == null ? inflater.inflate(R.layout.libes_adapter_more_list_section, null) : convertView;
        }

        // 通用资源Item
        MoreItemViewHolder viewHolder;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new MoreItemViewHolder();

            // Inflated with no parent, so layout parameters on the item layout's root are not
            // applied.
            view = inflater.inflate(R.layout.libblebase_adapter_more_list_item, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            viewHolder.arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            view.setTag(viewHolder);
        } else {
            // ListView hands back only views of the same view type, so a recycled item view came
            // from the branch above and holds a MoreItemViewHolder tag.
            viewHolder = (MoreItemViewHolder) convertView.getTag();
        }

        // Any item that is not type 1 must be a CommonItemBean, or this cast throws.
        CommonItemBean item = (CommonItemBean) getItem(position);
        viewHolder.nameView.setText(ResourceStrings.getStringByName(item.getName()));
        viewHolder.iconView.setImageResource(item.getIcon());
        viewHolder.arrowView.setVisibility(item.hasArrow() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        PinnedBaseBean bean = (PinnedBaseBean) getItem(position);
        // The bean type doubles as the view type, so it must be 0 or 1 to fit the count of 2 from
        // getViewTypeCount.
        return bean.getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Returning false means no header is ever pinned at the top of the list.
        return false;
    }

    class MoreItemViewHolder {
        private TextView nameView;
        private ImageView arrowView, iconView;
    }
}
