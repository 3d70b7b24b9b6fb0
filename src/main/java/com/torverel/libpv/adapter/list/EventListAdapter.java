/*
 * Shows events in a RecyclerView, one row per Event. Each row has the same record icon, the event
 * name, and a labelled occurrence time. The caller supplies the list through setEvents. Each
 * reused view holder is filled by position in bindEventViewHolder. Rows do not respond to clicks.
 */
package com.torverel.libpv.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.Event;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Raw list read back as Event objects. Before setEvents it is null, which getItemCount reports
     * as zero rows.
     */
    private List events;

    public EventListAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given reference and does not notify the RecyclerView, so visible rows are not
     * redrawn by this call.
     */
    public void setEvents(List events) {
        this.events = events;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.libpv_adapter_event_list_item, parent, false);
        EventViewHolder viewHolder = new EventViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEventViewHolder((EventViewHolder) holder, position);
    }

    public void bindEventViewHolder(EventViewHolder holder, int position) {
        // The element is cast without a check, so each entry must be an Event.
        Event event = (Event) events.get(position);
        holder.iconView.setImageResource(R.drawable.bitmap_record);
        // The concatenation turns the name into text; a null name shows as the word null.
        holder.descView.setText(event.getName()+"");

        // Formats the time's getTime() value as four-digit year, month, day, then 24-hour time to
        // the second, after the localized label and a colon.
        String timeStr =  ResourceStrings.getStringById(R.string.I18N_COMMON_OCCERRENCE__TIME) + ":" + DateUtil.formatDate(event.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        holder.timeView.setText(timeStr);
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        private TextView descView;
        private TextView timeView;
        private ImageView iconView;

        public EventViewHolder(View itemView) {
            super(itemView);
            descView = (TextView)itemView.findViewById(R.id.tv_desc);
            timeView = (TextView)itemView.findViewById(R.id.tv_time);
            iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
        }
    }

}
