/*
 * Turns a tree of sections and parameter items into a flat row list and shows it in a
 * RecyclerView. reset walks the root sections and appends each visible section, and the children
 * of expanded sections, to menuItems, which every position-based method indexes. getItemViewType
 * picks a layout from the control type and the read-only flag, and onBindViewHolder writes
 * register values into it as text or a switch state. Row clicks and switch changes go to the
 * listener only after read-only and write-privilege checks. Section header clicks flip the
 * section's expansion through SectionToggleListener, which calls reset again and refreshes every
 * row.
 */
package com.torverel.libbase.adapter.config;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.bean.config.SectionItem;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.resourcelib.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.List;

public class ParamSectionListAdapter extends ParamListAdapter {

    /**
     * Root sections as passed to setItems, kept so reset can rebuild the flat list after a section
     * is expanded or collapsed.
     */
    private List<SectionItem> sectionItems;
    /**
     * Flat list of the rows shown, in display order; every adapter position indexes into it, and
     * reset rebuilds it in place.
     */
    private List<MenuItem> menuItems = new ArrayList<>();

    public ParamSectionListAdapter(Context context,
                                   int userLevel) {
        super(context, userLevel);
    }

    @Override
    public void setListener(OnParamClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public void setItems(List items) {
        // Unchecked cast: any element that is not a SectionItem throws ClassCastException when
        // reset iterates. No refresh is triggered here, so the caller must notify the adapter.
        this.sectionItems = (List<SectionItem>) items;
        reset();
    }

    @Override
    public void reset() {
        // Returns before clearing, so null or empty input leaves the previous rows in menuItems.
        if (this.sectionItems == null || this.sectionItems.isEmpty()) {
            return;
        }
        menuItems.clear();
        for (SectionItem section : this.sectionItems) {
            // Top-level sections get level 0, and their children get 1.
            flattenSection(section, 0);
        }
    }

    /**
     * Pre-order walk: the section goes in first, then, only if it is expanded, its plain items at
     * level + 1, with nested sections recursing. Example: expanded A holding item x and collapsed
     * section B (which holds y) gives rows A(0), x(1), B(1); y is left out.
     */
    private void flattenSection(SectionItem section, int level) {
        if (section.getItems() == null || section.getItems().isEmpty()) {
            return;
        }
        // The section and its whole subtree are skipped unless some direct child passes
        // MenuItem.getVisiable; a nested section child counts by its own flag, not by its
        // children's.
        boolean visiable_item = false;
        for (MenuItem item : section.getItems()) {
            if (visiable_item || MenuItem.getVisiable(item)) {
                visiable_item = true;
            }
        }
        if (!visiable_item) {
            return;
        }

        // The level is written onto the item itself, so every reset overwrites it.
        section.setLevel(level);
        menuItems.add(section);

        // 判断是否展开  不展开 return
        if (section.getItems() == null || section.getItems().isEmpty() || !section.isExtend()) {
            return;
        }
        // 展开 添加item
        for (MenuItem item : section.getItems()) {
            if (item.isSection()) {
                SectionItem sectionItem = (SectionItem) item;
                flattenSection(sectionItem, level + 1);
            } else {
                item.setLevel(level + 1);
                menuItems.add(item);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        MenuItem item = menuItems.get(position);
        // A null row returns 100, which onCreateViewHolder has no branch for, so it falls through
        // to the blank layout.
        if (item == null) {
            return 100;
        }

        int viewType = 1;
        // isSection is checked before the control type, so a section is always a header whatever
        // its control type says.
        if (item.isSection()) {
            viewType = 4;
        } else {
            switch (item.getControlType()) {
                case NUMBER:
                case STRING:
                case LIST:
                    viewType = 1;
                    break;
                case SWITCH:
                    viewType = 2;
                    break;
                case SECTION:
                    viewType = 4;
                    break;
                case BUTTON:
                    viewType = 6;
                    break;
                default:
                    viewType = 5;
                    break;
            }
        }
        // Only editable-style rows (number, string, list) become the read-only info type 3;
        // read-only switches and buttons keep their own type and are gated later in the click
        // handlers.
        if (viewType == 1 && item.isReadOnly()) viewType = 3;
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_input_item, viewGroup, false);
            InputViewHolder holder = new InputViewHolder(view);
            // Listeners are attached once per holder here, not on each bind, and the adapter
            // itself handles them; the type 3 info row gets none, so read-only rows cannot be
            // clicked.
            holder.rootView.setOnClickListener(this);
            return holder;
        } else if (viewType == 2) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_switch_item, viewGroup, false);
            final SwitchViewHolder holder = new SwitchViewHolder(view);
            holder.switchButton.setOnCheckedChangeListener(this);
            return holder;
        } else if (viewType == 3) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_info_item, viewGroup, false);
            InputViewHolder holder = new InputViewHolder(view);
            return holder;
        } else if (viewType == 4) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_section, viewGroup, false);
            return new SectionViewHolder(view);
        } else if (viewType == 5) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_blank_item, viewGroup, false);
            return new BlankViewHolder(view);
        } else if (viewType == 6) {
            final View view = inflater.inflate(R.layout.libblebase_config_param_button_item, viewGroup, false);
            final ButtonViewHolder holder = new ButtonViewHolder(view);
            holder.rootView.setOnClickListener(this);
            return holder;
        }

        // Fallback for 100 and any other unknown type.
        final View view = inflater.inflate(R.layout.libblebase_config_param_blank_item, viewGroup, false);
        return new BlankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MenuItem menuItem = menuItems.get(position);
        // onClick reads the item back from this tag, so it must be set on every bind, because
        // holders are reused across positions.
        viewHolder.itemView.setTag(menuItem);
        if (viewHolder instanceof InputViewHolder) {
            InputViewHolder holder = (InputViewHolder) viewHolder;
            holder.setItemEnabled(MenuItem.getEnable(menuItem));
            // Visibility is reset on each bind because the parse-failure branches below may have
            // hidden this reused holder for another item.
            holder.setItemVisible(MenuItem.getVisiable(menuItem));
            holder.nameView.setText(menuItem.getDescription());

            // An unconfigured register shows the placeholder text whatever the control type, and
            // its value is never parsed.
            if (menuItem.getRegister().isUnConfigure()) {
                holder.valueView.setText(R.string.I18N_COMMON_PARAM_UNINITIALIZED);

            } else {//非未初始化值进行处理

                if (menuItem.getControlType() == ControlType.NUMBER) {

                    try {
                        // The raw register value is parsed as a long, scaled by the item's base
                        // value and accuracy, run through NumberFormatUtils, and given the item's
                        // suffix.
                        String targetValue = NumberConverter.formatValue(Long.parseLong(menuItem.getRegister().getValue()), menuItem.getNumberAttri().getBaseValue(), menuItem.getNumberAttri().getAccuracy());
                        targetValue = NumberFormatUtils.formatNumberString(targetValue) + menuItem.getNumberAttri().getSuffix();
                        holder.valueView.setText(targetValue);
                    } catch (NumberFormatException e) {
                        // A value that is not a long hides a read-only row entirely, but an
                        // editable row stays visible with empty text.
                        if (menuItem.isReadOnly()) {
                            holder.setItemVisible(false);
                        } else {
                            holder.valueView.setText("");
                        }
                    }

                } else if (menuItem.getControlType() == ControlType.LIST) {

                    try {
                        // The register value is parsed as a long and shown as the matching list
                        // entry's name; parse failures are handled as in the number branch.
                        holder.valueView.setText(menuItem.getListNameByValue(Long.parseLong(menuItem.getRegister().getValue())));
                    } catch (NumberFormatException e) {
                        if (menuItem.isReadOnly()) {
                            holder.setItemVisible(false);
                        } else {
                            holder.valueView.setText("");
                        }
                    }

                } else if (menuItem.getControlType() == ControlType.STRING) {

                    // A default string takes priority over the register value, and a null or empty
                    // register value shows empty text.
                    if (menuItem.getStringAttri().isUseDefault()) {
                        holder.valueView.setText(menuItem.getStringAttri().getValue());
                    } else if (menuItem.getRegister() != null && !TextUtils.isEmpty(menuItem.getRegister().getValue())) {
                        holder.valueView.setText(menuItem.getRegister().getValue());
                    } else {
                        holder.valueView.setText("");
                    }
                }
            }

        } else if (viewHolder instanceof SwitchViewHolder) {
            final SwitchViewHolder holder = (SwitchViewHolder) viewHolder;
            // The tag lets onCheckedChanged find the item for this switch.
            holder.switchButton.setTag(menuItem);

            boolean targetEnable = MenuItem.getEnable(menuItem);

            holder.setItemEnabled(targetEnable);
            holder.setItemVisible(MenuItem.getVisiable(menuItem));

            if (targetEnable) {
                // The name colour is set explicitly as well as through setItemEnabled, so disabled
                // switch rows also show the disable colour.
                holder.nameView.setTextColor(context.getResources().getColor(R.color.text_regular));
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.disable_color));
            }
            holder.nameView.setText(menuItem.getDescription());
            try {
                // setCheckedNoEvent sets the state without firing onCheckedChanged, so binding
                // never sends a toggle to the listener.
                holder.switchButton.setCheckedNoEvent(menuItem.getSwitchAttri().getSwitchStatus(Long.parseLong(menuItem.getRegister().getValue())));
            } catch (NumberFormatException e) {
                // A value that cannot be parsed shows the switch as off.
                holder.switchButton.setCheckedNoEvent(false);
            }

        } else if (viewHolder instanceof ButtonViewHolder) {
            final ButtonViewHolder holder = (ButtonViewHolder) viewHolder;
            holder.rootView.setTag(menuItem);
            holder.setItemEnabled(MenuItem.getEnable(menuItem));
            holder.setItemVisible(MenuItem.getVisiable(menuItem));
            holder.nameView.setText(menuItem.getDescription());

        } else if (viewHolder instanceof SectionViewHolder) {
            SectionItem sectionItem = (SectionItem) menuItem;
            SectionViewHolder holder = (SectionViewHolder) viewHolder;
            holder.titleView.setText(sectionItem.getDescription());
            // The icon is looked up by the name string that SectionToggleListener swaps on each
            // toggle.
            holder.iconView.setImageResource(ScreenUtils.getDrawableId(sectionItem.getIcon()));
            // A new toggle listener is set on every bind; header rows get no enabled or visibility
            // handling.
            viewHolder.itemView.setOnClickListener(new SectionToggleListener(this));
        } else if (viewHolder instanceof BlankViewHolder) {
            BlankViewHolder holder = (BlankViewHolder) viewHolder;
            // Blank rows still follow the item's visibility flag, so a hidden item takes no space.
            holder.setItemVisible(MenuItem.getVisiable(menuItem));
        }
    }

    @Override
    public int getItemCount() {
        return menuItems == null ? 0 : menuItems.size();
    }

    // Fast repeated clicks are filtered by a click aspect woven into this method at build time.
    @Override
    public void onClick(View view) {
        // Input and button rows share this handler: either row is ignored if it is read-only or if
        // the user level is below the item's write privilege. Otherwise the listener receives the
        // item with true.
        if (view.getId() == R.id.ll_input_type) {
            try {
                final MenuItem item = (MenuItem) view.getTag();
                if (item.isReadOnly() || this.userLevel < PrivilegeType.getUserLevel(item.getWritePri())) {
                    return;
                }

                if (null != listener) {
                    listener.onItemToggled((MenuItem) view.getTag(), true);
                } else {
                    // Only the input branch logs a missing listener; the button branch does
                    // nothing.
                    BuglyLog.e("ContentValues", "clickListener is null");
                }
            } catch (Exception e) {
            }
        } else if (view.getId() == R.id.ll_button_type) {
            try {
                final MenuItem item = (MenuItem) view.getTag();

                if (item.isReadOnly() || this.userLevel < PrivilegeType.getUserLevel(item.getWritePri())) {
                    return;
                }

                if (null != listener) {
                    listener.onItemToggled((MenuItem) view.getTag(), true);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Read-only items return before the revert, so the switch keeps the position the user moved it
     * to. Otherwise the switch is flipped straight back without an event, so the old state stays
     * on screen until the row is bound again. Example: off, user taps, b is true; the switch shows
     * off again and the listener gets true if the privilege check passes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        SwitchButton switchButton = (SwitchButton) compoundButton;
        try {
            MenuItem item = (MenuItem) compoundButton.getTag();
            if (item.isReadOnly()) {
                return;
            }
            switchButton.setCheckedNoEvent(!b);
            // The privilege check comes after the revert, so a switch the user may not write still
            // snaps back.
            if (this.userLevel < PrivilegeType.getUserLevel(item.getWritePri())) {
                return;
            }
            if (null != listener) {
                listener.onItemToggled((MenuItem) compoundButton.getTag(), b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Header row views; the click listener is set on itemView in onBindViewHolder.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView iconView;
        private TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    class InputViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView nameView;
        private TextView valueView;

        public InputViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
        }

        public void setItemEnabled(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            valueView.setEnabled(enable);
        }

        /**
         * Hiding sets zero width and height as well as GONE, so the row takes no space in the
         * list; showing restores wrap-content height and match-parent width. The cast holds
         * because the layout was inflated with the RecyclerView as parent.
         */
        public void setItemVisible(boolean visiable) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visiable) {
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView nameView;
        private SwitchButton switchButton;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            switchButton = (SwitchButton) itemView.findViewById(R.id.switch_button);
        }

        /**
         * Disabling the switch stops the user from toggling it, so onCheckedChanged is not reached
         * for disabled rows.
         */
        public void setItemEnabled(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            switchButton.setEnabled(enable);
        }

        /**
         * Same show and hide rule as InputViewHolder.setItemVisible.
         */
        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }

    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView nameView;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }

        /**
         * Unlike the input row, no value view needs disabling here.
         */
        public void setItemEnabled(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
        }

        /**
         * Same show and hide rule as InputViewHolder.setItemVisible.
         */
        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }

    }

    class BlankViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        public BlankViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        /**
         * Same show and hide rule, applied to the blank placeholder row.
         */
        public void setItemVisible(boolean visiable) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visiable) {
                param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                param.width = LinearLayout.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }

    }
}
