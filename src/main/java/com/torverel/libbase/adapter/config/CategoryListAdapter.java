/*
 * Shows a list of MenuCategory entries in a RecyclerView and reports the tapped entry to an
 * OnCategoryClickListener. The caller supplies the list through setItems and the listener through
 * setListener. onBindViewHolder stores each row's position as the row view's tag. A click goes
 * from onClick through handleItemClick, which applies a fast-click filter, to
 * notifyCategorySelected, which reads that tag back to pick the category. Rows whose category is
 * not visible are collapsed to zero size rather than removed, so adapter positions stay aligned
 * with list indexes.
 */
package com.torverel.libbase.adapter.config;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list; every element is cast to MenuCategory when bound or clicked, so it must hold only
     * MenuCategory objects.
     */
    private List items;
    private OnCategoryClickListener listener;

    public interface OnCategoryClickListener {
        void onCategorySelected(MenuCategory category);
    }

    public CategoryListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the reference; RecyclerView does not redraw until one of the adapter's notify
     * methods is called.
     */
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libblebase_adapter_category_list_item, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(view);
        // One adapter instance handles clicks for every row, and rows are told apart by the
        // position tag set in onBindViewHolder.
        viewHolder.rootView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder vh = (CategoryViewHolder) holder;
        MenuCategory item = (MenuCategory) items.get(position);
        // Visibility is reapplied on every bind because a recycled holder keeps the size and
        // visibility of the category it showed before.
        vh.setItemVisible(MenuCategory.getVisiable(item));
        vh.iconView.setImageResource(ScreenUtils.getDrawableId(item.getIcon()));
        vh.iconView.setVisibility(View.GONE);
        vh.nameView.setText(item.getDescription());
        vh.rootView.setTag(position);//tag即为点击索引
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(final View view) {
        // Builds a join point for this onClick call, with this adapter as target and the clicked
        // view as its only argument, from the static part prepared in initJoinPoints, and hands it
        // to handleItemClick.
        org.aspectj.lang.JoinPoint clickPoint = org.aspectj.runtime.reflect.Factory.makeJP(joinPoint, this, this, view);
        handleItemClick(this, view, clickPoint, FastClickFilterAspect.getInstance(), (org.aspectj.lang.ProceedingJoinPoint) clickPoint);
    }

    private static final void handleItemClick(
            CategoryListAdapter adapter, View view,
            org.aspectj.lang.JoinPoint joinPoint,
            FastClickFilterAspect aspectOf,
            org.aspectj.lang.ProceedingJoinPoint joinPoint2) {
        try {
            //显示运行系统文字的条目不做快速点击过滤
            if (joinPoint2.getArgs()[0] instanceof ViewGroup) {
                ViewGroup viewParent = (ViewGroup) joinPoint2.getArgs()[0];
                // A row matches only when the clicked view is a ViewGroup with exactly three
                // children whose first child is a TextView showing the run-system string; such
                // clicks are dispatched at once.
                if (viewParent.getChildCount() == 3 && viewParent.getChildAt(0) instanceof TextView) {
                    TextView systemTV = (TextView) viewParent.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(systemTV.getText().toString())) {
                        notifyCategorySelected(adapter, view, joinPoint2);
                        return;
                    }
                }
            }
            // Every other click is dispatched only when FastClickChecker.isFastClick() returns
            // false; any exception thrown on the way is caught and printed.
            if (!FastClickChecker.isFastClick()) {
                notifyCategorySelected(adapter, view, joinPoint2);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static final void notifyCategorySelected(CategoryListAdapter adapter, View view, org.aspectj.lang.JoinPoint joinPoint) {
        // Reads the position stored at bind time; the size check drops clicks whose index lies
        // past the current list, e.g. tag 5 after the list shrank to 5 items.
        int position = (int) view.getTag();
        if (null != adapter.listener && position < adapter.items.size()) {
            adapter.listener.onCategorySelected((MenuCategory) adapter.items.get(position));
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private TextView nameView;
        private ImageView iconView;

        public CategoryViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        }

        public void setItemVisible(boolean visible) {
            // Size and visibility are both set in each branch because holders are recycled: a
            // holder collapsed for a hidden category must get WRAP_CONTENT height and MATCH_PARENT
            // width back when bound to a visible one.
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

    static {
        // Runs when the class loads, so joinPoint is set before any click; the field declared
        // below has no initializer, so nothing later in static initialization overwrites this
        // assignment.
        initJoinPoints();
    }

    private static org.aspectj.lang.JoinPoint.StaticPart joinPoint;

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("CategoryListAdapter.java", CategoryListAdapter.class);
        // Describes this class's public void onClick(View), so each click's join point carries the
        // view as its first argument, which handleItemClick inspects.
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libbase.adapter.config.CategoryListAdapter", "android.view.View", "view", "", "void"), 90);
    }
}
