/*
 * Same RecyclerView adapter for LogUpload rows as the plain log download adapter: a check box with
 * the log name and a description line per row. Check changes are written into the LogUpload
 * objects of the list given to setLogs, and then passed on through ItemCheckListener. The
 * LayoutInflater is looked up once in the constructor and reused for every row. Each row's
 * position is kept in its check box tag, and the binding flag keeps bindItem's own setChecked call
 * from counting as a user change.
 */
package com.torverel.libpv.adapter;

import android.content.Context;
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
public class LogDownloadInflaterAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    /**
     * Created from the constructor's context and reused by createItemHolder for each new row.
     */
    private LayoutInflater inflater;

    private List logs;
    /**
     * Set only around the setChecked call in bindItem, so that a state restored from the data is
     * not treated as a tap.
     */
    private boolean binding;
    private ItemCheckListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogItemHolder itemHolder = (LogItemHolder) holder;
        bindItem(itemHolder, position);
    }

    public void setListener(ItemCheckListener listener) {
        this.listener = listener;
    }

    public void setLogs(List logs) {
        this.logs = logs;
    }

    public LogDownloadInflaterAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public LogDownloadInflaterAdapter.LogItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libpv_adapter_log_download_list_item, parent, false);
        LogDownloadInflaterAdapter.LogItemHolder itemHolder = new LogDownloadInflaterAdapter.LogItemHolder(view);
        // The adapter is the shared listener for all rows; the row is identified by the tag, not
        // by the holder.
        itemHolder.checkBox.setOnCheckedChangeListener(this);
        return itemHolder;
    }

    public void bindItem(LogDownloadInflaterAdapter.LogItemHolder holder, int position) {
        LogUpload log = (LogUpload) logs.get(position);
        // Must come before setChecked, since a recycled box may fire the listener, which reads
        // this tag as the position.
        holder.checkBox.setTag(position);
        binding = true;
        holder.checkBox.setChecked(log.isChecked());
        binding = false;
        holder.checkBox.setText(log.getName());
        holder.descView.setText(log.getDescription());
    }

    @Override
    public int getItemCount() {
        // A list that was never set gives zero rows instead of a NullPointerException.
        return logs == null ? 0 : logs.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();
        // Ignores the change while binding, and ignores a tag that is past the end of a list that
        // has shrunk since binding.
        if (logs != null && position < logs.size() && !binding) {
            LogUpload logUpload = (LogUpload) logs.get(position);
            logUpload.setChecked(isChecked);
            // Refreshes every row. The callback carries only the checked state, not the position.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemChecked(isChecked);
            }
        }
    }

    class LogItemHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView descView;

        public LogItemHolder(View view) {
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
