/*
 * Shows LogUpload entries as checkbox rows with a name and description, keeps each entry's checked
 * flag in step with its checkbox and tells a LogDownloadListener when the user changes one. Each
 * checkbox's tag is the row position from its last bind, which onCheckedChanged uses to find the
 * entry. An updating flag set around the setChecked call in bindViewHolder makes the callback
 * ignore changes caused by binding.
 */
package com.torverel.libes.logs;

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
import com.torverel.libes.R;

import java.util.List;

public class LogDownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CompoundButton.OnCheckedChangeListener {
    private Context context;

    private List items;

    private LogDownloadListener listener;
    /**
     * True only while bindViewHolder pushes the model state into a checkbox; onCheckedChanged
     * returns at once while it is set.
     */
    private boolean updating;

    public LogDownloadAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogDownloadViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    @NonNull
    public LogDownloadViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.libes_adapter_log_download_list_item, parent, false);
        LogDownloadViewHolder viewHolder = new LogDownloadViewHolder(root);
        viewHolder.checkBox.setOnCheckedChangeListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LogDownloadViewHolder) holder, position);
    }

    public void bindViewHolder(@NonNull LogDownloadViewHolder holder, int position) {
        LogUpload logUpload = (LogUpload) items.get(position);
        // Must be set before the user can toggle the box, because onCheckedChanged unboxes this
        // tag as an Integer; a recycled checkbox gets its new position here.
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
        // The index is the position from the last bind; if the list has shrunk, for example to 5
        // items while a box still holds 5, the change is ignored.
        int index = (Integer) buttonView.getTag();
        if (this.items == null || index >= this.items.size() || updating) {
            return;
        }
        LogUpload item = (LogUpload) this.items.get(index);
        item.setChecked(isChecked);
        // Rebinds every row; because the model was updated first, the redrawn checkboxes match it
        // and the updating flag hides their callbacks.
        notifyDataSetChanged();
        if (listener != null) {
            // The listener learns only the new state, not which row changed.
            this.listener.onSelectionChanged(isChecked);
        }
    }

    class LogDownloadViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        private final TextView descriptionView;

        public LogDownloadViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_is_download);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public void setListener(LogDownloadListener listener) {
        this.listener = listener;
    }

    public interface LogDownloadListener {
        void onSelectionChanged(boolean isChecked);
    }
}
