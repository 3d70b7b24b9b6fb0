/*
 * Lists configuration parameters (MenuItem) in a RecyclerView, picking a row layout from each
 * item's control type and showing its register value formatted for that type. getItemViewType maps
 * the control type to a view-type constant. onCreateViewHolder inflates the matching layout and
 * attaches this adapter as click or checked-change listener. onBindViewHolder fills the holder and
 * stores the position as a tag. Row clicks pass through handleItemClick's fast-click filter to
 * checkAndDispatchClick, and switch changes go to onCheckedChanged; both look the item up by that
 * tag and call OnParamClickListener.onItemToggled only for writable items whose write level the
 * user level reaches.
 */
package com.torverel.libbase.adapter.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.utils.NumberFormatUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ParamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Raw list; every element is cast to MenuItem in getItemViewType, binding and click handling,
     * so it must hold only MenuItem objects (or null).
     */
    private List items;
    protected OnParamClickListener listener;
    /**
     * Compared with the level PrivilegeType.getUserLevel returns for an item's write privilege; a
     * click or toggle reaches the listener only when userLevel is at least that value.
     */
    protected int userLevel = 1;

    /**
     * View-type constants returned by getItemViewType and compared in onCreateViewHolder; they
     * must stay distinct from each other and from 100, the value used for a null item.
     */
    private final int ITEM_TYPE_BLANK = 5;  //空白布局
    private final int ITEM_TYPE_NORMAL = 1; //普通布局
    private final int ITEM_TYPE_SWITCH = 2; //switch选择布局
    private final int ITEM_TYPE_INFO = 3; //信息条目，只读，不支持点击
    private final int ITEM_TYPE_SECTION = 4; //段落描述
    private final int ITEM_TYPE_BUTTON = 6; //按钮
    private final int ITEM_DATE = 7; //时间类型（可设置）
    private final int ITEM_ZONE = 8; //时区类型（不可设置）

    public ParamListAdapter(Context context,int userLevel) {
        this.context = context;
        this.userLevel = userLevel;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnParamClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the reference; nothing is redrawn until one of the adapter's notify methods is
     * called.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry yields 100, which matches none of the constants, so onCreateViewHolder
        // inflates it as a blank row.
        MenuItem item = (MenuItem) items.get(position);
        if (item == null) {
            return 100;
        }
        int itemType = ITEM_TYPE_NORMAL;
        // STRING, NUMBER and LIST share the input row; any control type not named here gets the
        // blank row.
        switch (item.getControlType()) {
            case STRING:
            case NUMBER:
            case LIST:
                itemType=ITEM_TYPE_NORMAL;
                break;
            case SWITCH:
                itemType=ITEM_TYPE_SWITCH;
                break;
            case SECTION:
                itemType=ITEM_TYPE_SECTION;
                break;
            case BUTTON:
                itemType=ITEM_TYPE_BUTTON;
                break;
            case DATE:
                itemType=ITEM_DATE;
                break;
            case ZONE:
                itemType=ITEM_ZONE;
                break;
            default:
                itemType=ITEM_TYPE_BLANK;
                break;
        }
        // Read-only input items become info rows: a NUMBER item with isReadOnly() true returns 3,
        // is inflated from the info layout with no click listener, and is still filled by the
        // InputViewHolder branch of onBindViewHolder.
        if(itemType== ITEM_TYPE_NORMAL && item.isReadOnly()){
            itemType=ITEM_TYPE_INFO;
        }
        return itemType;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Input, button, date and zone rows register this adapter on the root view; switch rows
        // listen on the switch instead, and info, section and blank rows get no listener at all.
        if (viewType == ITEM_TYPE_NORMAL) {
            View view = inflater.inflate(R.layout.libblebase_config_param_input_item, parent, false);
            InputViewHolder viewHolder = new InputViewHolder(view);
            viewHolder.rootView.setOnClickListener(this);
            return viewHolder;
        } else if (viewType == ITEM_TYPE_SWITCH) {
            View view = inflater.inflate(R.layout.libblebase_config_param_switch_item, parent, false);
            SwitchViewHolder viewHolder = new SwitchViewHolder(view);
            // Checked changes go to onCheckedChanged, which finds the item through the tag set on
            // the switch at bind time.
            viewHolder.switchView.setOnCheckedChangeListener(this);
            return viewHolder;
        } else if (viewType == ITEM_TYPE_INFO) {
            View view = inflater.inflate(R.layout.libblebase_config_param_info_item, parent, false);
            InputViewHolder viewHolder = new InputViewHolder(view);
            return viewHolder;
        } else if (viewType == ITEM_TYPE_SECTION) {
            View view = inflater.inflate(R.layout.libblebase_config_param_section_item, parent, false);
            SectionViewHolder viewHolder = new SectionViewHolder(view);
            return viewHolder;
        } else if (viewType == ITEM_TYPE_BUTTON) {
            View view = inflater.inflate(R.layout.libblebase_config_param_button_item, parent, false);
            ButtonViewHolder viewHolder = new ButtonViewHolder(view);
            viewHolder.rootView.setOnClickListener(this);
            return viewHolder;
        } else if (viewType == ITEM_DATE) {
            // Date and zone rows reuse the input layout with their own holder types, so
            // onBindViewHolder can format their values differently.
            View view = inflater.inflate(R.layout.libblebase_config_param_input_item, parent, false);
            DateViewHolder viewHolder = new DateViewHolder(view);
            viewHolder.rootView.setOnClickListener(this);
            return viewHolder;
        } else if (viewType == ITEM_ZONE) {
            View view = inflater.inflate(R.layout.libblebase_config_param_input_item, parent, false);
            ZoneViewHolder viewHolder = new ZoneViewHolder(view);
            viewHolder.rootView.setOnClickListener(this);
            return viewHolder;
        } else {
            View view = inflater.inflate(R.layout.libblebase_config_param_blank_item, parent, false);
            BlankViewHolder viewHolder = new BlankViewHolder(view);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItem item = (MenuItem) items.get(position);
        // itemView is each holder's root view, the same view that receives clicks, so this tag is
        // what checkAndDispatchClick reads to find the clicked item.
        holder.itemView.setTag(position);
        if (holder instanceof ParamListAdapter.InputViewHolder) {
            InputViewHolder vh = (InputViewHolder) holder;
            // Enabled and visible state are reapplied on every bind because a recycled holder
            // keeps the state of the item it showed before.
            vh.setEnabledState(MenuItem.getEnable(item));
            vh.setVisibleState(MenuItem.getVisiable(item));
            vh.nameView.setText(item.getDescription());
            // An unconfigured register shows the uninitialized text, whatever the control type.
            if (item.getRegister().isUnConfigure()) {
                vh.valueView.setText(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            } else {
                if (item.getControlType() == ControlType.NUMBER) {
                    try {
                        long dstData = Long.parseLong(item.getRegister().getValue());
                        // The parsed long is scaled by NumberConverter.formatValue with the item's
                        // base value and accuracy, formatted by NumberFormatUtils, and followed by
                        // the item's suffix.
                        String valueStr = NumberFormatUtils.formatNumberString(NumberConverter.formatValue(dstData, item.getNumberAttri().getBaseValue(), item.getNumberAttri().getAccuracy())) + item.getNumberAttri().getSuffix();
                        vh.valueView.setText(valueStr);
                    } catch (NumberFormatException ex) {
                        // A register value that is not a whole number hides read-only rows and
                        // blanks the value of editable ones; hiding here overrides the visibility
                        // set above.
                        if (item.isReadOnly()) {
                            vh.setVisibleState(false);
                        } else {
                            vh.valueView.setText("");
                        }
                    }
                } else if (item.getControlType() == ControlType.LIST) {
                    try {
                        long valueLong = Long.parseLong(item.getRegister().getValue());
                        // The numeric register value is mapped to the display name of the matching
                        // list entry.
                        String valueStr = item.getListNameByValue(valueLong);
                        vh.valueView.setText(valueStr);
                    } catch (NumberFormatException ex) {
                        if (item.isReadOnly()) {
                            vh.setVisibleState(false);
                        } else {
                            vh.valueView.setText("");
                        }
                    }
                } else if (item.getControlType() == ControlType.STRING) {
                    // When the string attribute uses its default, that value is shown and the
                    // register is not read.
                    if (item.getStringAttri().isUseDefault()) {
                        vh.valueView.setText(item.getStringAttri().getValue());
                    } else {
                        // The register holds the string as hex; it is decoded to bytes and read as
                        // UTF-8, an empty result shows the uninitialized text, and anything else
                        // is shown trimmed.
                        byte[] stringBytes = ByteUtils.hexStringToBytes(item.getRegister().getHexRegisterValue());
                        String valueStr = new String(stringBytes, StandardCharsets.UTF_8);
                        if (TextUtils.isEmpty(valueStr)) {
                            vh.valueView.setText(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                        } else {
                            vh.valueView.setText(valueStr.trim());
                        }
                    }
                }
            }
        } else if (holder instanceof SwitchViewHolder) {
            SwitchViewHolder vh = (SwitchViewHolder) holder;
            // The tag goes on the switch as well as itemView, because onCheckedChanged receives
            // the switch, not the row.
            vh.switchView.setTag(position);//tag即为点击索引
            boolean enable = MenuItem.getEnable(item);
            vh.setEnabledState(enable);
            vh.setVisibleState(MenuItem.getVisiable(item));
            if(enable){
                // The name colour follows the enabled state explicitly, in addition to
                // setEnabledState.
                vh.nameView.setTextColor(context.getResources().getColor(R.color.text_regular));
            }else{
                vh.nameView.setTextColor(context.getResources().getColor(R.color.disable_color));
            }

            vh.nameView.setText(item.getDescription());
            //读取真实值
            try {
                long valueLong = Long.parseLong(item.getRegister().getValue());
                boolean switchOn = item.getSwitchAttri().getSwitchStatus(valueLong);
                // Setting the state without an event keeps binding from firing onCheckedChanged,
                // which would revert the switch and notify the listener; a value that does not
                // parse shows the switch off.
                vh.switchView.setCheckedImmediatelyNoEvent(switchOn);
            } catch (NumberFormatException ex) {
                vh.switchView.setCheckedImmediatelyNoEvent(false);
            }
        } else if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder vh = (ButtonViewHolder) holder;
            vh.rootView.setTag(position);//tag即为点击索引
            vh.setEnabledState(MenuItem.getEnable(item));
            vh.setVisibleState(MenuItem.getVisiable(item));
            vh.nameView.setText(item.getDescription());
        }  else if (holder instanceof SectionViewHolder) {
            SectionViewHolder vh = (SectionViewHolder) holder;
            vh.setItemVisible(MenuItem.getVisiable(item));
            vh.nameView.setText(item.getDescription());
        } else if (holder instanceof BlankViewHolder) {
            BlankViewHolder vh = (BlankViewHolder) holder;
            vh.setItemVisible(MenuItem.getVisiable(item));
        } else if (holder instanceof DateViewHolder) {
            DateViewHolder vh = (DateViewHolder) holder;
            vh.setEnabledState(MenuItem.getEnable(item));
            vh.setVisibleState(MenuItem.getVisiable(item));
            vh.nameView.setText(item.getDescription());
            if (item.getRegister().isUnConfigure()) {
                vh.valueView.setText(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            } else {
                //时间的真实源格式
                String srcFormatter = item.getDateAttri().getSrcFormatter();
                // The register value is decoded from hex and parsed by DateUtil.parseBcdDateLoose
                // with the item's source pattern, then re-formatted with its display pattern.
                Calendar calendar = DateUtil.parseBcdDateLoose(ByteUtils.hexStringToBytes(item.getRegister().getValue()), srcFormatter);
                //设置为控件的真实显示格式
                String simpleDateFormat = item.getDateAttri().getDesFormatter();
                SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
                String dataStr = sdf.format(calendar.getTime());
                vh.valueView.setText(dataStr);
            }

        } else if (holder instanceof ZoneViewHolder) {
            ZoneViewHolder vh = (ZoneViewHolder) holder;
            vh.setEnabledState(MenuItem.getEnable(item));
            vh.setVisibleState(MenuItem.getVisiable(item));
            vh.nameView.setText(item.getDescription());
            if (item.getRegister().isUnConfigure()) {
                vh.valueView.setText(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            } else {
                String source = item.getRegister().getValue();
                // The raw register value goes to DateUtil.secondsSince2000ToDateString; an empty
                // result shows the uninitialized text instead.
                String dataStr = DateUtil.secondsSince2000ToDateString(source);
                if(TextUtils.isEmpty(dataStr)){
                    vh.valueView.setText(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
                }else{
                    vh.valueView.setText(dataStr);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(final View view) {
        // Builds a join point for this onClick call, with the clicked view as its only argument,
        // from the static part prepared in initJoinPoints, and hands it to handleItemClick.
        org.aspectj.lang.JoinPoint clickPoint = org.aspectj.runtime.reflect.Factory.makeJP(joinPoint, this, this, view);
        handleItemClick(this, view, clickPoint, FastClickFilterAspect.getInstance(), (org.aspectj.lang.ProceedingJoinPoint) clickPoint);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SwitchButton switchButton = (SwitchButton) buttonView;
        try {
            // The position comes from the tag set on the switch at bind time; a missing tag or an
            // out-of-range position throws, and the empty catch drops the change without reverting
            // the switch.
            int position = (int) buttonView.getTag();
            MenuItem info = (MenuItem) items.get(position);
            // For writable items the switch is put back at once, so it keeps showing the old
            // state. The listener gets the requested state if the user level reaches the item's
            // write level, and the switch shows the new state only when the row is bound again.
            // For read-only items nothing is reverted and the listener is not called.
            if (!info.isReadOnly()) {
                //取消状态改变
                switchButton.setCheckedImmediatelyNoEvent(!isChecked);
                // Example: userLevel 1 against a write level of 2 returns here, so the switch
                // stays on its old state and the listener is not called.
                if (userLevel < PrivilegeType.getUserLevel(info.getWritePri())) {
                    return;
                }
                if(null != listener){
                    listener.onItemToggled(info, isChecked);
                }
            }
        } catch (Exception ex) {

        }
    }

    public void reset(){
    }

    /**
     * Holder for input and info rows. setVisibleState collapses the row to zero size and GONE so a
     * hidden item takes no space, and restores WRAP_CONTENT height and MATCH_PARENT width when the
     * row is shown again.
     */
    class InputViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;
        private TextView valueView;

        public InputViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.valueView = (TextView) rootView.findViewById(R.id.tv_value);
        }
        public void setEnabledState(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            valueView.setEnabled(enable);
        }
        public void setVisibleState(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }
    /**
     * Same views and state handling as InputViewHolder, kept as its own type so onBindViewHolder
     * formats the value as a date.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;
        private TextView valueView;


        public DateViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.valueView = (TextView) rootView.findViewById(R.id.tv_value);
        }

        public void setEnabledState(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            valueView.setEnabled(enable);
        }

        public void setVisibleState(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }
    /**
     * Same views and state handling as InputViewHolder, kept as its own type so onBindViewHolder
     * formats the value from the seconds-since-2000 register.
     */
    private class ZoneViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;
        private TextView valueView;


        public ZoneViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.valueView = (TextView) rootView.findViewById(R.id.tv_value);
        }

        public void setEnabledState(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            valueView.setEnabled(enable);
        }

        public void setVisibleState(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }

    /**
     * Holder for switch rows; setEnabledState also disables the switch itself, so a disabled item
     * cannot be toggled.
     */
    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;
        private SwitchButton switchView;

        public SwitchViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.switchView = (SwitchButton) rootView.findViewById(R.id.switch_button);
        }

        public void setEnabledState(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
            switchView.setEnabled(enable);
        }
        public void setVisibleState(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }

    /**
     * Holder with no content views; it only shows the spacer row or collapses it to zero size.
     */
    class BlankViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        public BlankViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }

    /**
     * Holder for section headers, which are never disabled, only shown or collapsed.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;

        public SectionViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
        }

        public void setItemVisible(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }

    /**
     * Holder for button rows, which show a name but no value.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;

        public ButtonViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
        }

        public void setEnabledState(boolean enable) {
            rootView.setEnabled(enable);
            nameView.setEnabled(enable);
        }
        public void setVisibleState(boolean visible) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                param.height = 0;
                param.width = 0;
                rootView.setVisibility(View.GONE);
            }
            rootView.setLayoutParams(param);
        }
    }


    /**
     * Receives both row clicks and switch changes: clicks on input and button rows always pass
     * true, and switch changes pass the requested checked state.
     */
    public interface OnParamClickListener {
        void onItemToggled(MenuItem item, boolean isOpen);
    }

    /**
     * Static part shared by all clicks, set once by initJoinPoints from the static block below.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart joinPoint;

    /**
     * Tells rows apart by the clicked view's id, so only views with id ll_input_type or
     * ll_button_type are handled and other ids do nothing. Both branches need a writable item and
     * a user level at least the item's write level, then call onItemToggled with true.
     */
    private static final void checkAndDispatchClick(ParamListAdapter adapter, View view, org.aspectj.lang.JoinPoint joinPoint) {
        // Log tag for the Bugly message written when an input row is clicked with no listener set.
        String str = "ContentValues";
        int pos = 0;
        MenuItem item;
        int type;
        try {
            if (view.getId() == R.id.ll_input_type) {
                // Position from the tag set in onBindViewHolder; a missing tag or stale position
                // throws, and the empty catch below ignores the click.
                pos = (int) view.getTag();
                item = (MenuItem) adapter.items.get(pos);
                if (!item.isReadOnly()) {
                    // Example: userLevel 2 passes the check below for a write level of 2 but not
                    // for a write level of 3.
                    type = PrivilegeType.getUserLevel(item.getWritePri());
                    //用于过滤权限
                    if (adapter.userLevel >= type) {
                        if (adapter.listener != null) {
                            adapter.listener.onItemToggled(item, true);
                        } else {
                            BuglyLog.e(str, "clickListener is null");
                        }
                    }
                }
            } else if (view.getId() == R.id.ll_button_type) {
                pos = (int) view.getTag();
                item = (MenuItem) adapter.items.get(pos);
                if (!item.isReadOnly()) {
                    type = PrivilegeType.getUserLevel(item.getWritePri());
                    // Unlike the input branch, a missing listener here is not logged.
                    if (adapter.userLevel >= type) {
                        if (adapter.listener != null) {
                            adapter.listener.onItemToggled(item, true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    static {
        // Runs when the class loads, so joinPoint is set before any row can be clicked.
        initJoinPoints();
    }

    private static final void handleItemClick(
            ParamListAdapter adapter, View view,
            org.aspectj.lang.JoinPoint joinPoint,
            FastClickFilterAspect aspectOf,
            org.aspectj.lang.ProceedingJoinPoint joinPoint2) {
        try {
            //显示运行系统文字的条目不做快速点击过滤
            if(joinPoint2.getArgs()[0] instanceof  ViewGroup){
                ViewGroup viewParent = (ViewGroup)joinPoint2.getArgs()[0];
                // A row matches only when the clicked view is a ViewGroup with exactly three
                // children whose first child is a TextView showing the run-system string; such
                // clicks are dispatched at once.
                if(viewParent.getChildCount()==3 && viewParent.getChildAt(0) instanceof TextView){
                    TextView systemTV = (TextView)viewParent.getChildAt(0);
                    if(ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(systemTV.getText().toString())){
                        checkAndDispatchClick(adapter, view, joinPoint2);
                        return;
                    }
                }
            }
            // Every other click is dispatched only when FastClickChecker.isFastClick() returns
            // false; any exception thrown on the way is caught and printed.
            if (!FastClickChecker.isFastClick()) {
                checkAndDispatchClick(adapter, view, joinPoint2);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("ParamListAdapter.java", ParamListAdapter.class);
        // Describes this class's public void onClick(View), so each click's join point carries the
        // adapter as target and the view as its first argument, which handleItemClick inspects.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libbase.adapter.config.ParamListAdapter", "android.view.View", "view", "", "void"), 369);
    }
}
