/*
 * Lists faults in a RecyclerView and reports a tapped row to one OnFaultClickListener. Every item
 * view shares this adapter as its click listener, and binding stores each row's Fault as the
 * view's tag. A tap in onClick is wrapped in a FaultClickClosure holding this adapter, the view
 * and a runtime join point, and handed to FastClickFilterAspect. If the aspect runs the closure,
 * handleClick passes the view and its tagged Fault to the listener. The static join point part is
 * built when the class loads, so it exists before any click.
 */
package com.torverel.libpv.adapter.fault;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class FaultListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater layoutInflater;
    private List items;
    private boolean showArrow = false;
	/**
	 * Optional. Taps arriving while it is null are dropped in handleClick.
	 */
	private OnFaultClickListener clickListener = null;

	class FaultViewHolder extends RecyclerView.ViewHolder {

		private TextView nameView;
		private TextView levelView;
		private TextView timeView;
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

	public FaultListAdapter(Context context, boolean showArrow) {
		this.showArrow = showArrow;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void setOnFaultClickListener(OnFaultClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setItems(List items) {
		this.items = items;
	}

	@Override
	public FaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = layoutInflater.inflate(R.layout.libpv_adapter_fault_list_item, parent, false);
		// One listener object serves all rows; the tapped row is recovered from the view's tag
		// rather than from the holder.
		view.setOnClickListener(this);
		FaultViewHolder viewHolder = new FaultViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((FaultViewHolder) holder, position);
	}

	public void bindItemViewHolder(FaultViewHolder holder, int position) {
		Fault fault = (Fault) items.get(position);
		// The tag is reset on every bind, so a recycled view reports the fault it currently
		// displays.
		holder.itemView.setTag(fault);

		holder.nameView.setText(fault.getName());

		// When the stored flag is true, the time line is hidden with GONE, which also removes its
		// space from the row.
		if (!AppPreferences.getInstance(context).getBoolean("app_protocol_number") ) {
			holder.timeView.setVisibility(View.VISIBLE);
			// Joins the localized label and the fault time in yyyy-MM-dd HH:mm:ss form with a
			// colon.
			String timeStr = ResourceStrings.getStringById(R.string.I18N_COMMON_OCCERRENCE__TIME) + ":" + DateUtil.formatDate(fault.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
			holder.timeView.setText(timeStr);
		} else {
			holder.timeView.setVisibility(View.GONE);
		}

		// A type above zero shows the fault icon with the general level. Zero or any negative
		// type, for example 0, shows the alarm icon with the critical level.
		if (fault.getType() > 0) {
			holder.iconView.setImageResource(R.mipmap.libpv_icon_fault);
			String alarmLevel = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL)+":"+ResourceStrings.getStringById(R.string.I18N_COMMON_GENERAL);
			holder.levelView.setText(alarmLevel);
		} else {
			holder.iconView.setImageResource(R.mipmap.libpv_icon_alarm);
			String alarmLevel = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL)+":"+ResourceStrings.getStringById(R.string.I18N_COMMON_CRITICAL);
			holder.levelView.setText(alarmLevel);
		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * This null initializer appears before the static block, so it runs first and initJoinPoints
	 * then overwrites it. Placing the block above this line would reset the field to null after
	 * initialization.
	 */
	private static JoinPoint.StaticPart onClickJoinPoint = null;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		// Builds the static part that onClick combines with the adapter and view into a runtime
		// join point for each click.
		Factory factory = new Factory("FaultListRecyclerViewAdapter.java", FaultListAdapter.class);
		onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.adapter.home.FaultListRecyclerViewAdapter", "android.view.View", "view", "", "void"), 114);
	}

	// The click body runs through the aspect, which decides whether to proceed
	@Override
    public void onClick(View v) {
        // The array order (adapter, view, join point) must stay in step with the indexes read by
        // FaultClickClosure.run.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new FaultClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this,v)}).linkClosureAndJoinPoint(69648));
	}

	/**
	 * Reached only through FaultClickClosure.run. view.getTag() returns the Fault stored by
	 * bindItemViewHolder.
	 */
	static final void handleClick(FaultListAdapter adapter, View view, JoinPoint joinPoint) {

		if (adapter.clickListener != null) {
			adapter.clickListener.onFaultClick(view, view.getTag());
		}
	}

	public interface OnFaultClickListener {
		void onFaultClick(View view, Object tag);
	}

}
