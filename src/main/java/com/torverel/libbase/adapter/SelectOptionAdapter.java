/*
 * Renders option rows: each row shows a description, plus a check icon visible only on the row at
 * selectedPosition. An item may be a SelectOption, whose description goes through
 * NumberFormatUtils.formatNumberString, or a MenuItemOption, shown as is. Rows are reused through
 * convertView.
 */
package com.torverel.libbase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.base.BaseListAdapter;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.config.MenuItemOption;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.resourcelib.R;

public class SelectOptionAdapter extends BaseListAdapter {

    private LayoutInflater inflater;

    private Context context;

    /**
     * A value such as -1 matches no row, so no check icon shows.
     */
    private int selectedPosition = -1;

    public SelectOptionAdapter(Context context, int pos) {
        this.context = context;
        this.selectedPosition = pos;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with a null parent means the item root's layout params are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.libblebase_adapter_select_option_list_item, null);
        }

        // Any other item type leaves the text untouched, so a recycled row keeps its old text.
        if (getItem(position) instanceof SelectOption) {
            SelectOption option = (SelectOption) getItem(position);
            ((TextView)convertView.findViewById(R.id.tv_option)).setText(NumberFormatUtils.formatNumberString(option.getDescription()));
        } else if(getItem(position) instanceof MenuItemOption) {
            MenuItemOption option = (MenuItemOption) getItem(position);
            ((TextView)convertView.findViewById(R.id.tv_option)).setText(option.getDescription());
        }


        ImageView selectedIcon = convertView.findViewById(R.id.iv_selected);
        if (selectedPosition == position) {
            selectedIcon.setVisibility(View.VISIBLE);
        } else {
            selectedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }
}
