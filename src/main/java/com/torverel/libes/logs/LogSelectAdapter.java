/*
 * Shows LogUpload entries as checkbox rows, using the same row layout as the download list, and
 * writes each toggle back into the entry before notifying a LogSelectListener. The checkbox tag
 * stores the row position so onCheckedChanged can find the entry. Binding sets the updating flag
 * around setChecked, so restoring a recycled checkbox's state is not reported as a user choice.
 */
package com.torverel.libes.logs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torverel.libbase.bean.LogUpload;
import com.torverel.libes.R;

import java.util.List;

public class LogSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CompoundButton.OnCheckedChangeListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Set only around the setChecked call in bindViewHolder; while true, onCheckedChanged ignores
     * the callback.
     */
    private boolean updating;
    private List items;

    private LogSelectListener listener;

    public void setListener(LogSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public LogSelectAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogSelectViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    public LogSelectViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // One shared change listener, this adapter, serves every checkbox; the position tag
        // distinguishes rows.
        View itemView = inflater.inflate(R.layout.libes_adapter_log_download_list_item, parent, false);
        LogSelectViewHolder viewHolder = new LogSelectViewHolder(itemView);
        viewHolder.checkBox.setOnCheckedChangeListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LogSelectViewHolder) holder, position);
    }

    public void bindViewHolder(LogSelectViewHolder holder, int position) {
        LogUpload logUpload = (LogUpload) items.get(position);
        // The tag must exist before any toggle, since onCheckedChanged casts it to Integer;
        // recycled checkboxes are given their new position here.
        holder.checkBox.setTag(position);
        // 绑定时忽略 onCheckedChanged 回调
        updating = true;
        holder.checkBox.setChecked(logUpload.isChecked());
        updating = false;
        holder.checkBox.setText(logUpload.getName());
        holder.descriptionView.setText(logUpload.getDescription());
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : items.size();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = (Integer) buttonView.getTag();
        // Ignores the change while binding, when no list is set, or when the stored position is
        // past the end, for example position 3 after the list shrank to 3 items.
        if (this.items == null || index >= this.items.size() || updating) {
            return;
        }
        LogUpload item = (LogUpload) this.items.get(index);
        item.setChecked(isChecked);
        // Every row is rebound from the model, which already holds the new checked flag, so the
        // boxes show it.
        notifyDataSetChanged();
        if (listener != null) {
            // Only the new checked state is reported, not the row it came from.
            this.listener.onSelectionChanged(isChecked);
        }
    }

    class LogSelectViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView descriptionView;

        public LogSelectViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_is_download);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public interface LogSelectListener {
        void onSelectionChanged(boolean isChecked);
    }
}
