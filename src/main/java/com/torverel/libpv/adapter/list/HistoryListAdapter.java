/*
 * Lists CommonItemBean entries in a RecyclerView, each with an icon, a name and an optional arrow.
 * A tapped entry is reported to one OnItemClickListener. Each item view's tag holds its bound
 * position, and this adapter is every view's click listener. A tap in onClick is wrapped in a
 * HistoryClickClosure and passed to FastClickFilterAspect. If the aspect runs the closure,
 * handleClick turns the tag back into an item and calls the listener. The static join point part
 * is prepared when the class loads.
 */
package com.torverel.libpv.adapter.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libpv.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class HistoryListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    /**
     * Null until setItems, which getItemCount reports as an empty list. handleClick reads it at
     * click time, not at bind time.
     */
    private List<CommonItemBean> items;
    private OnItemClickListener itemClickListener = null;

    public HistoryListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CommonItemBean> items) {
        this.items = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Looks up a LayoutInflater from the context on each call instead of keeping one in a
        // field.
        View view = LayoutInflater.from(context).inflate(R.layout.libpv_adapter_history_list_item, parent, false);
        HistoryViewHolder viewHolder = new HistoryViewHolder(view);
        // All rows share this adapter as their listener; the row is identified later from the tag
        // set in bindItemViewHolder.
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((HistoryViewHolder) holder, position);
    }

    public void bindItemViewHolder(HistoryViewHolder holder, int position) {
        // The tag is the adapter position boxed as an Integer, so a click maps to whatever item
        // sits at that index in the list when the click is handled.
        holder.itemView.setTag(position);
        holder.nameView.setText(items.get(position).getName());
        holder.iconView.setImageResource(items.get(position).getIcon());
        // GONE rather than INVISIBLE, so rows without an arrow give up its space.
        holder.arrowView.setVisibility(items.get(position).hasArrow() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // The click body runs through the aspect, which decides whether to proceed
    @Override
    public void onClick(View v) {
        FastClickFilterAspect.getInstance().filterRunSystemClick(new HistoryClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Initialized to null before the later static block runs, because it comes first in the text;
     * moving the block above this line would erase the join point.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;

    public interface OnItemClickListener {
        void onItemClick(View view, CommonItemBean item);
    }

    static {
        initJoinPoints();
    }

    static final void handleClick(HistoryListAdapter adapter, View v, JoinPoint joinPoint) {
        // The tag is unboxed back into the position stored during binding.
        int pos = (int)v.getTag();
        // Skips positions that are no longer in the list. For example, a tag of 4 with 3 items is
        // ignored, as can happen if setItems replaced the list without a rebind.
        if(pos < adapter.items.size()) {
            if(adapter.itemClickListener != null) {
                adapter.itemClickListener.onItemClick(v, adapter.items.get(pos));
            }
        }
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("HistoryListAdapter.java", HistoryListAdapter.class);
        // Static part that onClick joins with the adapter and view into a runtime join point for
        // each click.
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libpv.adapter.history.HistoryListAdapter", "android.view.View", "view", "", "void"), 76);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private ImageView arrowView;
        private TextView nameView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            arrowView = (ImageView)itemView.findViewById(R.id.iv_arrow);
        }
    }

}
