/*
 * Lists OptimizerBean items as rows for entering serial numbers. Each row has a numbered title, an
 * edit field, a scan icon and a tip icon shown while the bean is not ok. Edits go through one
 * shared SnTextWatcher, attached only to the focused field and pointed at its row, which stores
 * the trimmed text and marks the bean ok. Focus gains and scan clicks report the row position,
 * read from the view's tag, to the OnSnInputListener.
 */
package com.torverel.libplc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.utils.PatternLoginFilter;
import com.torverel.libplc.R;
import com.torverel.libplc.model.OptimizerBean;
import com.elmelin.util.resources.ResourceStrings;

import java.util.List;

public class SnInputAdapter extends RecyclerView.Adapter {

    List<OptimizerBean> optimizers;
    private Context context;
    private LayoutInflater inflater;
    OnSnInputListener listener;
    /**
     * watcherFor creates this lazily and every row shares it. Its position decides which optimizer
     * afterTextChanged updates.
     */
    private SnTextWatcher watcher;

    public SnInputAdapter(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(context);
    }

    public void setOptimizers(List optimizers) {
        this.optimizers = optimizers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SnViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libplc_plc_item_sn_input_set, parent, false);
        SnViewHolder holder = new SnViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SnViewHolder)holder, position);
    }

    public void bindHolder(final SnViewHolder holder, final int position) {
        OptimizerBean bean = optimizers.get(position);
        // Example: position 0 passes "1" followed by the colon string as the format argument.
        holder.titleText.setText( ResourceStrings.getFormattedById(R.string.I18N_COMMON_OPTIMIZER_INDEX, (position + 1) + context.getString(R.string.I18N_COMMON_COLON)));
        // Both tags hold the bound position. The focus listener and ScanClickListener read them
        // back to find the row.
        holder.snEdit.setTag(position);
        holder.scanIcon.setTag(position);
        // Detached before setText so that filling in this bean's serial does not run
        // afterTextChanged against the row the watcher last pointed at.
        holder.snEdit.removeTextChangedListener(watcher);
        // Filters are cleared before setText so the stored serial shows whole. The digit-first
        // rule and the 10-character limit set below could otherwise reject or cut it.
        holder.snEdit.setFilters(new InputFilter[0]);
        holder.snEdit.setText(bean.getSn());
        // A field that keeps focus across a rebind gets no focus event, so the watcher is
        // re-attached here at the new position.
        if (holder.snEdit.hasFocus()) {
            holder.snEdit.addTextChangedListener(watcherFor(position));
        }
        if (bean.isStateOk()) {
            holder.tipIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.tipIcon.setVisibility(View.VISIBLE);
        }
        // The first character must be a digit, the rest letters or digits
        PatternLoginFilter filter = new PatternLoginFilter("[0-9a-zA-Z]") {
            @Override
            public boolean isAllowed(char c) {
                // Checks the field's whole trimmed text, not the cursor position. While the field
                // is empty or only spaces, only a digit is accepted; after that,
                // PatternLoginFilter decides.
                if (holder.snEdit.getText().toString().trim().length() == 0) {
                    return c >= '0' && c <= '9';
                }
                return super.isAllowed(c);
            }
        };
        // The length filter caps the field at 10 characters.
        holder.snEdit.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(10)});
        holder.snEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    editText.addTextChangedListener(watcherFor((int) v.getTag()));
                    // Only a focus gain is reported to the listener. Losing focus just detaches
                    // the watcher.
                    if (listener != null) {
                        listener.onItemFocused((int) v.getTag());
                    }
                } else {
                    EditText editText = (EditText) v;
                    editText.removeTextChangedListener(watcherFor((int) v.getTag()));
                }
            }
        });
        // The scan listener holds only the adapter. The row comes from the scan icon's tag when it
        // is clicked.
        holder.scanIcon.setOnClickListener(new ScanClickListener(this));

    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setOptimizers supplies a list.
        return optimizers == null ? 0 : optimizers.size();
    }

    // One watcher is shared and pointed at the row that has focus
    private SnTextWatcher watcherFor(int position) {
        if (watcher == null) {
            watcher = new SnTextWatcher(position) {
                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit, even one that empties the field, stores the trimmed text and marks
                    // the bean ok. The tip icon only reflects this on the next bind.
                    optimizers.get(getPosition()).setSn(String.valueOf(s).trim());
                    optimizers.get(getPosition()).setStateOk(true);
                }
            };
        }
        watcher.setPosition(position);
        return watcher;
    }

    public void setOnSnInputListener(OnSnInputListener listener) {
        this.listener = listener;
    }

    abstract class SnTextWatcher implements TextWatcher {

        private int position;

        SnTextWatcher(int position) {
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
    protected class SnViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private EditText snEdit;
        private ImageView scanIcon;
        private ImageView tipIcon;

        SnViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.tv_title);
            snEdit = (EditText)itemView.findViewById(R.id.et_sn);
            scanIcon = (ImageView)itemView.findViewById(R.id.iv_scan);
            tipIcon = (ImageView)itemView.findViewById(R.id.iv_tip);
        }
    }

    public interface OnSnInputListener {
        void onScanClick(int position);
        void onItemFocused(int position);
    }
}
