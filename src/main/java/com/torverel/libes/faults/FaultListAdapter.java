/*
 * Shows a list of Fault objects as rows with a name, an icon and a level label chosen by the
 * fault's type, and reports row taps to a FaultClickListener. Each bound row keeps its Fault as
 * the view tag. A tap builds an AspectJ join point in onClick, wraps adapter, view and join point
 * in a FaultClickClosure and passes it to the shared FastClickFilterAspect. The closure's run then
 * calls clickClosure, which reads the tag back and calls the listener. The static join point is
 * built once at class load, before any click can happen.
 */
package com.torverel.libes.faults;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.libes.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class FaultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Raw list that must hold Fault objects, since bindViewHolder casts each element; a null list
     * shows as empty.
     */
    private List items;
    private boolean showLevel = false;

    private FaultClickListener listener = null;

    public FaultListAdapter(Context context, boolean showLevel) {
        this.showLevel = showLevel;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(FaultClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FaultViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    public FaultViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every row shares this adapter as its click listener, so the tag set at bind time is what
        // tells the rows apart.
        View itemView = inflater.inflate(R.layout.libes_adapter_fault_list_item, parent, false);
        itemView.setOnClickListener(this);
        FaultViewHolder viewHolder = new FaultViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FaultViewHolder) holder, position);
    }

    public void bindViewHolder(FaultViewHolder holder, int position) {
        Fault fault = (Fault) items.get(position);
        // The tag must be refreshed on every bind because holders are recycled; clickClosure
        // passes this object to the listener.
        holder.itemView.setTag(fault);
        holder.nameView.setText(fault.getName());
        // The time field is hidden for every row in this list.
        holder.timeView.setVisibility(View.GONE);
        String level;
        // A type above zero picks the fault icon and the general level; zero or any negative type
        // falls through to the alarm icon and the critical level. For example, type 2 shows the
        // alarm-level label followed by ":" and the general label, and type 0 shows it followed by
        // the critical label.
        if (fault.getType() > 0) {
            holder.iconView.setImageResource(R.mipmap.libes_icon_fault);
            level = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL) + ":" + ResourceStrings.getStringById(R.string.I18N_COMMON_GENERAL);
            holder.levelView.setText(level);
            return;
        }
        holder.iconView.setImageResource(R.mipmap.libes_icon_alarm);
        level = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL) + ":" + ResourceStrings.getStringById(R.string.I18N_COMMON_CRITICAL);
        holder.levelView.setText(level);
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems is called, yields zero rows instead of failing.
        return items == null ? 0 : items.size();
    }

    // The click is routed through an AspectJ around closure so the fast-click filter can run first
    @Override
    public void onClick(View view) {
        // The join point uses the static part from the static block, with this adapter as both
        // this and target and the tapped view as the only argument.
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
        FastClickFilterAspect fastAspect = FastClickFilterAspect.getInstance();
        // The array order adapter, view, join point must match the indexes that
        // FaultClickClosure.run reads back.
        fastAspect.filterRunSystemClick(new FaultClickClosure(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));

    }

    private static void initJoinPoints() {
        Factory factory = new Factory("FaultListRecyclerViewAdapter.java", FaultListAdapter.class);
        // Built once and reused for every click; it describes an onClick method that takes a View
        // and returns void.
        clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libes.adapter.home.FaultListRecyclerViewAdapter", "android.view.View", "view", "", "void"), 105);
    }

    static {
        initJoinPoints();
    }

    /**
     * Does nothing when no listener is set; the join point argument is not used.
     */
    static final void clickClosure(FaultListAdapter adapter, View view, JoinPoint joinPoint) {
        if (adapter.listener != null) {
            adapter.listener.onItemClick(view, view.getTag());
        }
    }

    class FaultViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        private TextView timeView;

        private TextView levelView;

        private ImageView iconView;

        private ImageView arrowView;

        public FaultViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_fault_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_fault_time);
            levelView = (TextView) itemView.findViewById(R.id.tv_fault_level);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        }
    }

    /**
     * Receives the tapped row view and the object from its tag, which in this adapter is the row's
     * Fault.
     */
    public interface FaultClickListener {
        void onItemClick(View view, Object object);
    }

    /**
     * Has no initializer, so static initialization leaves the value set by the earlier static
     * block in place.
     */
    private static JoinPoint.StaticPart clickJoinPoint;
}
