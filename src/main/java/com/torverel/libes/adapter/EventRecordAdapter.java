/*
 * Shows a list of events in a RecyclerView, each row with a fixed icon, the event name and its
 * time. Rows are bound from the list passed to setItems, and an empty or null list shows no rows.
 */
package com.torverel.libes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.Event;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.List;

/**
 * 事件记录适配器
 */
public class EventRecordAdapter extends RecyclerView.Adapter<EventRecordAdapter.EventViewHolder> {

    private Context context;
    /**
     * A raw List; every element must be an Event, because onBindViewHolder casts it.
     */
    private List items;
    private LayoutInflater inflater;

    public EventRecordAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.libes_adapter_event_list_item, parent,
                false);
        EventViewHolder viewHolder = new EventViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        Event event = (Event) items.get(position);
        holder.iconView.setImageResource(R.mipmap.libes_icon_event);
        // Appending an empty string turns a null name into the text "null" instead of throwing.
        holder.descText.setText(event.getName()+"");
        // The time reads as the localized occurrence label, a colon, then year-month-day with a
        // 24-hour time to the second.
        holder.timeText.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_OCCERRENCE__TIME)+":"+ DateUtil.formatDate(event.getTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The reference is stored as given, so later changes to that list show up the next time rows
     * are bound.
     */
    public void setItems(List items) {
        this.items = items;
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView timeText;
        private TextView descText;

        public EventViewHolder(View itemView) {
            super(itemView);
            descText = (TextView) itemView.findViewById(R.id.tv_desc);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }
}
