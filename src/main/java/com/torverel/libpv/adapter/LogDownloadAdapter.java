/*
 * Shows a RecyclerView list of LogUpload entries, each row being a check box labelled with the log
 * name plus a description line. setLogs hands in the list, which is read in place, and user taps
 * on a check box are written back into that LogUpload and reported through ItemCheckListener.
 * Every row shares the adapter as its check listener, so the row position travels in the check box
 * tag. The binding flag separates setChecked calls made while binding from real user taps.
 */
package com.torverel.libpv.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torverel.libbase.bean.LogUpload;
import com.torverel.libpv.R;

import java.util.List;

/**
 * 日志下载列表adapter
 */
public class LogDownloadAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
    private Context context;

    private List logs;
    /**
     * True only while bindItem restores a row's check state, so onCheckedChanged ignores that
     * change instead of writing it back and calling notifyDataSetChanged in the middle of a bind.
     */
    private boolean binding;
    private ItemCheckListener listener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        bindItem(itemHolder, position);
    }

    public void setLogs(List logs) {
        this.logs = logs;
    }

    public LogDownloadAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    public LogDownloadAdapter.ItemHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.libpv_adapter_log_download_list_item, parent, false);
        ItemHolder itemHolder = new ItemHolder(view);
        // One listener instance serves all rows; which row fired is recovered from the tag that
        // bindItem sets.
        itemHolder.checkBox.setOnCheckedChangeListener(this);
        return itemHolder;
    }

    public void bindItem(@NonNull LogDownloadAdapter.ItemHolder holder, int position) {
        LogUpload log = (LogUpload) logs.get(position);
        // The tag is set before setChecked because a recycled check box can fire onCheckedChanged,
        // and that handler reads the tag as the row position.
        holder.checkBox.setTag(position);
        binding = true;
        holder.checkBox.setChecked(log.isChecked());
        binding = false;
        holder.checkBox.setText(log.getName());
        holder.descView.setText(log.getDescription());
    }

    @Override
    public int getItemCount() {
        // Before setLogs is called the list is null, which is shown as zero rows.
        return logs == null ? 0 : logs.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the Integer position stored in bindItem and is unboxed here.
        int position = (int) buttonView.getTag();
        // The size check skips positions that are no longer in the list, for example a tag of 5
        // after the list has shrunk to 3 entries.
        if (logs != null && position < logs.size() && !binding) {
            LogUpload logUpload = (LogUpload) logs.get(position);
            logUpload.setChecked(isChecked);
            // Every row is rebound. The listener receives only the new state and not which row
            // changed.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemChecked(isChecked);
            }
        }
    }

    public void setListener(ItemCheckListener listener) {
        this.listener = listener;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final TextView descView;

        public ItemHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.cb_is_download);
            descView = view.findViewById(R.id.tv_desc);
        }
    }

    /**
     * 选中监听
     */
    public interface ItemCheckListener {
        void onItemChecked(boolean isChecked);
    }
}
