/*
 * Shows a list of device parameter items in a RecyclerView, choosing one of three row layouts from
 * each item's control type, and passes taps, long presses and switch toggles to listener callbacks
 * by list position. getItemViewType maps each item to its control-type index, and
 * onCreateViewHolder turns that index into a button, input or switch row with this adapter wired
 * in as its listener. onBindViewHolder fills the row and stores the position as a view tag, which
 * the click and toggle handlers read back to find the item. Only items whose address type is WRITE
 * reach the checked listener.
 */
package com.torverel.libbase.adapter.developer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.torverel.libbase.bean.developer.AddressType;
import com.torverel.libbase.bean.developer.ControlType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.List;

/**
 * One adapter instance listens for every row it creates, so each handler learns which row fired
 * only from the Integer position tag set during binding.
 */
public class OptionItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Raw list whose entries are cast to Item on every access; a null entry becomes a view-type-0
     * row with nothing bound and a null tag.
     */
    private List items;
    private Context context;
    private LayoutInflater inflater;
    private OnItemLongClickListener longClickListener;
    private OnItemCheckedListener checkedListener;


    public void setLongClickListener(OnItemLongClickListener mLongClickListener) {
        this.longClickListener = mLongClickListener;
    }

    public void setCheckedListener(OnItemCheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public OptionItemListAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {

        Item item = (Item) items.get(position);
        if (item == null) return  0;
        return item.getControlType().getIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        // Type 0, which null items also get, uses the button layout, types up to 2 use the input
        // layout, and all higher types use the switch layout; the first two share InputViewHolder,
        // so both layouts need tv_name and tv_value.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.libblebase_include_param_button_item, parent, false);
            holder = new InputViewHolder(view);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        } else if (viewType <= 2) {
            view = inflater.inflate(R.layout.libblebase_include_param_input_item, parent, false);
            holder = new InputViewHolder(view);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        } else {
            view = inflater.inflate(R.layout.libblebase_include_param_switch_item, parent, false);
            holder = new SwitchViewHolder(view);
            ((SwitchViewHolder) holder).switchButton.setOnCheckedChangeListener(this);
            holder.itemView.setOnLongClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Item item = (Item) items.get(position);
        if (item == null) {
            holder.itemView.setTag(null);
            return;
        }
        if (holder instanceof InputViewHolder) {
            InputViewHolder viewHolder = (InputViewHolder) holder;
            viewHolder.nameView.setText(item.getDescription() + "");


            // Only INPUT and SELECTABLE items set the value text; any other control type bound to
            // this holder sets just the name.
            if (item.getControlType() == ControlType.INPUT) {
                String value = item.getValue() + "";
                // The value is turned into a string, rewritten in the item's number base,
                // formatted, and then the unit is appended with no separator.
                value = NumberConverter.formatWithBase(value, item.getBaseValue());
                value = NumberFormatUtils.formatNumberString(value);
                viewHolder.valueView.setText(value + item.getUnit());
            } else if (item.getControlType() == ControlType.SELECTABLE) {
                String text = "";
                // The item's value is a key into its value dictionary, and the matching entry is a
                // string resource name that is resolved for display; a missing or empty entry
                // leaves the value blank.
                if (!TextUtils.isEmpty(item.getValueDict().get(item.getValue()))) {
                    text = text + item.getValueDict().get(item.getValue());
                    viewHolder.valueView.setText(ResourceStrings.getStringByName(text));
                } else {

                    viewHolder.valueView.setText("");
                }

            }
        } else {
            SwitchViewHolder viewHolder = (SwitchViewHolder) holder;

            viewHolder.nameView.setText(item.getDescription() + "");

            // The state is the dictionary entry for the current value, parsed as an integer. Only
            // 1 shows as checked, a missing or empty entry stays 0 and unchecked, and a
            // non-numeric entry makes Integer.parseInt throw NumberFormatException.
            int state = 0;
            if (!TextUtils.isEmpty(item.getValueDict().get(item.getValue()))) {
                state = Integer.parseInt(item.getValueDict().get(item.getValue()));
            }



            // setCheckedNoEvent does not call onCheckedChanged, so rebinding a row never reports a
            // toggle.
            viewHolder.switchButton.setCheckedNoEvent(state == 1);
            // The switch needs its own position tag because onCheckedChanged receives the switch,
            // not the row.
            viewHolder.switchButton.setTag(position);
        }
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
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
            // Any other tap is dropped when FastClickChecker reports it as coming too soon after
            // the previous one.
            if (!FastClickChecker.isFastClick()) {
                handleClick(v);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the item from the row's position tag and reports only WRITE items to the checked
     * listener, with isChecked always true; a null tag or a stale position throws, and the empty
     * catch drops the click.
     */
    private void handleClick(View v) {
        if (checkedListener != null) {
            try {

                if ( ((Item) items.get((Integer) v.getTag())).getAddressType() == AddressType.WRITE) {
                    checkedListener.onItemChecked((Integer) v.getTag(), true);
                }
            } catch (Exception e) {

            }
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false when there is no listener or no position tag leaves the long press
        // unhandled; returning true consumes it.
        if (longClickListener == null || v.getTag() == null) return false;
        longClickListener.onItemLongClick((Integer) v.getTag());
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The switch flips straight back without firing an event, so it only shows the new state
        // after the listener acts on a writable item and the list is rebound.
        ((SwitchButton) buttonView).setCheckedNoEvent(!isChecked);
        // Forwards isChecked, the state the user asked for, but only for WRITE items and only when
        // a listener is set.
        if (((Item) items.get((Integer) buttonView.getTag())).getAddressType() == AddressType.WRITE) {
            if (checkedListener != null) {
                checkedListener.onItemChecked((Integer) buttonView.getTag(), isChecked);
            }
        }
    }

    class InputViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView valueView;

        public InputViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
        }
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private SwitchButton switchButton;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            switchButton = (SwitchButton) itemView.findViewById(R.id.switch_button);
        }
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position);
    }

    /**
     * isChecked is always true for row clicks and is the requested switch state for toggles.
     */
    public interface OnItemCheckedListener {
        public void onItemChecked(int position, boolean isChecked);
    }
}
