/*
 * Lists ChannelBean items as rows with a title and an editable address, and writes edits back into
 * the bean of the row being typed in. A single shared ChannelTextWatcher is attached only to the
 * focused address field and is retargeted to that row. Typing then updates the channel at that
 * position and notifies the OnChannelChangeListener. Each field carries its row position as a tag,
 * so the focus listener knows which row to target.
 */
package com.torverel.libplc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.libplc.R;
import com.torverel.libplc.model.ChannelBean;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {

    List<ChannelBean> channels;
    private LayoutInflater inflater;
    OnChannelChangeListener changeListener;
    /**
     * watcherFor creates this lazily and every row reuses it. Its position decides which bean
     * afterTextChanged writes to.
     */
    private ChannelTextWatcher watcher;

    public ChannelListAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    public void setChannels(List channels) {
        this.channels = channels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libplc_plc_item_channel_set, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChannelViewHolder)holder, position);
    }

    public void bindHolder(final ChannelViewHolder holder, final int position) {
        ChannelBean bean = channels.get(position);
        holder.titleText.setText(bean.getTitle());
        // The focus listener reads this tag to learn which row's bean the watcher should edit.
        holder.addressEdit.setTag(position);
        // The shared watcher is detached before the bean's address is filled in. Otherwise setText
        // on a recycled field would fire afterTextChanged and copy this address into the bean at
        // the watcher's last position.
        holder.addressEdit.removeTextChangedListener(watcher);
        holder.addressEdit.setText(bean.getAddress());
        // A field that keeps focus while it is rebound gets no focus event, so the watcher is
        // re-attached here for the new position.
        if (holder.addressEdit.hasFocus()) {
            holder.addressEdit.addTextChangedListener(watcherFor(position));
        }
        holder.addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus points the shared watcher at this row and attaches it. Losing
                // focus detaches it, so an unfocused field stops writing to the list.
                if (hasFocus) {

                    EditText editText = (EditText) v;
                    editText.addTextChangedListener(watcherFor((int) v.getTag()));
                } else {
                    EditText editText = (EditText) v;
                    editText.removeTextChangedListener(watcherFor((int) v.getTag()));
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setChannels supplies a list.
        return channels == null ? 0 : channels.size();
    }

    // One watcher is shared and pointed at the row that has focus
    public ChannelTextWatcher watcherFor(int position) {
        if (watcher == null) {
            watcher = new ChannelTextWatcher(position) {
                @Override
                public void afterTextChanged(Editable s) {
                    // Example: after focus moves to row 2, typing "A1" sets the address of
                    // channels.get(2) to "A1", and then the change listener, if one is set, is
                    // told.
                    channels.get(getPosition()).setAddress(String.valueOf(s));
                    if (changeListener != null) {
                        changeListener.onChannelChanged();
                    }
                }
            };
        }
        watcher.setPosition(position);
        return watcher;
    }

    public void setOnChannelChangeListener(OnChannelChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    abstract class ChannelTextWatcher implements TextWatcher {

        private int position;

        ChannelTextWatcher(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private EditText addressEdit;
        private TextView titleText;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.tv_title);
            addressEdit = (EditText)itemView.findViewById(R.id.et_channel_address);
        }
    }

    public interface OnChannelChangeListener {
        void onChannelChanged();
    }
}
