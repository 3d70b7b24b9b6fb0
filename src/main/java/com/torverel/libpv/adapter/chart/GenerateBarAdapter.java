/*
 * Shows generation figures in a RecyclerView, one row per GenerateBarBean, with the bean's date
 * beside its formatted value. The caller passes the list through setItems. Each view holder
 * inflates one row layout and is reused across positions. Binding looks up the bean by position
 * and fills two text views.
 */
package com.torverel.libpv.adapter.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libpv.R;
import com.torverel.libpv.bean.GenerateBarBean;

import java.util.List;

public class GenerateBarAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Raw list whose elements are read back as GenerateBarBean. It is null until setItems is
     * called, and getItemCount then reports zero rows.
     */
    private List items;

    public GenerateBarAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference and notifies no observers, so nothing here redraws rows
     * that are already shown.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public GenerateBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.libpv_adapter_generate_bar_list_item, parent, false);
        GenerateBarViewHolder viewHolder = new GenerateBarViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((GenerateBarViewHolder) holder, position);
    }

    public void bindItemViewHolder(GenerateBarViewHolder holder, int position) {
        // Every element must be a GenerateBarBean, because the raw list element is cast without a
        // check.
        GenerateBarBean item = (GenerateBarBean) items.get(position);
        holder.positionView.setText(item.getDate() + "");
        // The value is first turned into text by string concatenation, then passed through
        // NumberFormatUtils before display.
        holder.valueView.setText(NumberFormatUtils.formatNumberString(item.getData() + ""));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class GenerateBarViewHolder extends RecyclerView.ViewHolder {

        private TextView positionView;
        private TextView valueView;

        public GenerateBarViewHolder(View itemView) {
            super(itemView);
            positionView = (TextView)itemView.findViewById(R.id.tv_position);
            valueView = (TextView)itemView.findViewById(R.id.tv_generate_value);
        }
    }
}
