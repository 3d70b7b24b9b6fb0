/*
 * Shows a flat list of Option entries as title rows, each with its icon hidden and its arrow
 * shown, and reports taps and long presses to listeners by list position. The list arrives through
 * setOptions. onCreateViewHolder and onBindViewHolder delegate to createOptionViewHolder and
 * bindOptionViewHolder, and the position that binding stores as the row tag is what the click
 * handlers pass on.
 */
package com.torverel.libbase.adapter.developer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.developer.Option;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.List;

/**
 * The adapter is the click and long-click listener for every row, so it tells rows apart only by
 * the position tag.
 */
public class OptionListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private List options;
    private Context context;
    private LayoutInflater inflater;
    private OnOptionLongClickListener longClickListener;
    private OnOptionClickListener clickListener;

    public void setLongClickListener(OnOptionLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setClickListener(OnOptionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView; a null list gives an item
     * count of zero.
     */
    public void setOptions(List options) {
        this.options = options;
    }

    public OptionListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * viewType is ignored because every row uses the same layout.
     */
    public OptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libblebase_adapter_more_list_item, parent, false);
        OptionViewHolder holder = new OptionViewHolder(view);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        return holder;
    }

    public void bindOptionViewHolder(OptionViewHolder holder, int position) {
        Option option = (Option) options.get(position);
        holder.titleView.setText(option.getDescription());

        // Visibility is set on every bind, so a recycled row always ends up with the icon hidden
        // and the arrow shown.
        holder.iconView.setVisibility(View.GONE);
        holder.arrowView.setVisibility(View.VISIBLE);
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public void onClick(View v) {
        try {
            // 系统运行按钮不做快速点击过滤
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView titleView = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(titleView.getText().toString())) {
                        handleClick(v);
                        return;
                    }
                }
            }
            // Taps on other rows are dropped when FastClickChecker reports them as too soon after
            // the previous one.
            if (!FastClickChecker.isFastClick()) {
                handleClick(v);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleClick(View v) {
        // With no click listener set, the tap is ignored.
        if (clickListener == null) return;
        clickListener.onOptionClick((Integer) v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false with no listener, so the long press is left unhandled; otherwise the press
        // is consumed.
        if (longClickListener == null) return false;
        longClickListener.onOptionLongClick((Integer) v.getTag());
        return true;
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView iconView;
        private ImageView arrowView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createOptionViewHolder, which is public and can also be called directly.
        return createOptionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOptionViewHolder((OptionViewHolder) holder, position);
    }

    public interface OnOptionLongClickListener {
        public void onOptionLongClick(int position);
    }

    public interface OnOptionClickListener {
        public void onOptionClick(int position);
    }
}
