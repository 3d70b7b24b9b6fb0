/*
 * Shows the series of a SettingModel as rows, each with a numbered title, a count, a delete icon
 * and a failure icon. Clicks on the three controls go through DeleteClickListener,
 * CountClickListener and FailClickListener. Each of these subtracts offset from the holder's
 * adapter position and calls the matching OnSeriesActionListener method. Binding applies offset in
 * the same way, so rows and callbacks agree on which series they mean.
 */
package com.torverel.libplc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libplc.R;
import com.torverel.libplc.model.SeriesBean;
import com.torverel.libplc.model.SettingModel;
import com.elmelin.util.resources.ResourceStrings;

import java.util.List;

public class EditSeriesAdapter extends RecyclerView.Adapter {

    /**
     * This value is subtracted from a holder's adapter position to get the series index. With
     * offset 1, adapter position 3 maps to index 2.
     */
    int offset;
    OnSeriesActionListener listener;
    private Context context;
    private SettingModel settingModel;
    private List<SeriesBean> seriesList;

    public EditSeriesAdapter(Context ctx, SettingModel settingModel) {
        context = ctx;
        this.settingModel = settingModel;
        // Fetched once here. Both getItemCount and binding use this list.
        seriesList = settingModel.getSeriesBeanList();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOnSeriesActionListener(OnSeriesActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SeriesViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.libplc_plc_optimizer_item_edit, parent, false);
        SeriesViewHolder holder = new SeriesViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SeriesViewHolder)holder, position);
    }

    public void bindHolder(final SeriesViewHolder holder, final int position) {
        // Uses the holder's adapter position rather than the position argument, and removes offset
        // to index the list.
        SeriesBean seriesBean = seriesList.get(holder.getAdapterPosition() - offset);
        // An amount of zero or below shows an empty count instead of a number.
        if (seriesBean.getAmount() > 0) {
            holder.countText.setText(String.valueOf(seriesBean.getAmount()));
        } else {
            holder.countText.setText("");
        }
        if (seriesBean.isStateOk()) {
            holder.failIcon.setVisibility(View.GONE);
        } else {
            holder.failIcon.setVisibility(View.VISIBLE);
        }
        // The title number is one-based: series index 0 gets 1 as its format argument.
        holder.titleText.setText(ResourceStrings.getFormattedById(R.string.I18N_COMMON_GROUP_BUNCH_TITLE_AND,
                holder.getAdapterPosition() - offset + 1));
        // Each bind makes new listeners. They read the index from the holder when clicked, not
        // from this bind's position.
        holder.deleteIcon.setOnClickListener(new DeleteClickListener(this, holder));
        holder.countText.setOnClickListener(new CountClickListener(this, holder));
        holder.failIcon.setOnClickListener(new FailClickListener(this, holder));

    }

    @Override
    public int getItemCount() {
        return seriesList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id follows the row slot and not the series it shows.
        return position;
    }

    public interface OnSeriesActionListener {
        void onDeleteClick(int index);

        void onCountClick(int index);

        void onFailClick(int index);
    }

    public class SeriesViewHolder extends RecyclerView.ViewHolder {

        private ImageView deleteIcon;
        private ImageView failIcon;
        private TextView titleText;
        private TextView countText;

        public SeriesViewHolder(View itemView) {
            super(itemView);
            deleteIcon = (ImageView)itemView.findViewById(R.id.iv_delete);
            failIcon = (ImageView)itemView.findViewById(R.id.iv_fail);
            titleText = (TextView)itemView.findViewById(R.id.tv_title);
            countText = (TextView)itemView.findViewById(R.id.tv_count);
        }
    }
}
