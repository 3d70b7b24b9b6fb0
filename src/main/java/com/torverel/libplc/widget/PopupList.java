/*
 * Turns a container whose child 0 is a TextView and child 1 an ImageView arrow into a selector
 * backed by a PopupWindow. Callers run init, setItems and setSelection, which makes container
 * clicks toggle the list, and optionally setDirection. Each click passes through
 * FastClickFilterAspect via PopupClickAdvice to handleClick, which uses the arrow's Boolean tag as
 * the open flag to choose showPopup or dismissPopup. showPopup refills filteredItems as items
 * without the shown entry and creates the window on first use. Row taps go to
 * PopupItemClickListener.
 */
package com.torverel.libplc.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义 PopupList
 */
public class PopupList implements View.OnClickListener {

    /**
     * Describes execution of onClick(View) and is built once when the class loads; onClick makes a
     * JoinPoint from it for each click.
     */
    private static JoinPoint.StaticPart onClickStaticPart = null;

    static {
        initStaticPart();
    }

    private static void initStaticPart() {
        Factory factory = new Factory("PopupList.java", PopupList.class);
        onClickStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.widget.PopupList", "android.view.View", "v",
                        "", "void"), 127);
    }

    private Activity activity;
    private ViewGroup container;

    /**
     * 列表数据
     */
    List<String> items;
    List<String> filteredItems;
    /**
     * 选中的索引
     */
    int selectedIndex = 0;

    /**
     * 展开的最大可见item数，若超出最大可见范围内可以滑动查看
     */
    private int maxVisibleItems = 5;

    /**
     * 是否显示列表分割线
     */
    private boolean showDivider = true;

    /**
     * popup 展开方向
     */
    private DIRECTION direction = DIRECTION.BOTTOM;

    private PopupWindow popupWindow;
    private RecyclerView recyclerView;

    /**
     * 视图缓存
     */
    TextView selectedText;
    private ImageView arrowView;

    public enum DIRECTION {TOP, BOTTOM}

    public interface OnItemSelectListener {
        /**
         * 选择之后的回调
         *
         * @param selectedIndex 选中position
         */
        void onItemSelect(int selectedIndex);
    }

    OnItemSelectListener itemSelectListener;

    /**
     * 点击逻辑，由切面决定是否执行
     */
    static final void handleClick(PopupList popupList, View v, JoinPoint joinPoint) {
        // The tag is the Boolean that init, showPopup and dismissPopup keep; true means the list
        // is open, so the cast needs init to have run.
        if ((boolean) popupList.arrowView.getTag()) {
            popupList.dismissPopup();
        } else {
            popupList.showPopup();
        }
    }

    @Override
    public void onClick(View v) {
        JoinPoint joinPoint = Factory.makeJP(onClickStaticPart, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, v, joinPoint};
        // 交给切面处理，切面放行时执行 handleClick
        aspect.filterFastClick(new PopupClickAdvice(state).linkClosureAndJoinPoint(69648));
    }

    public PopupList init(Activity activity, ViewGroup v) {
        this.activity = activity;
        this.container = v;

        // The container's layout must have the TextView at child 0 and the arrow ImageView at
        // child 1, or these casts fail.
        selectedText = (TextView) container.getChildAt(0);
        arrowView = (ImageView) container.getChildAt(1);
        arrowView.setTag(false);

        recyclerView = new RecyclerView(activity);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setBackground(new ColorDrawable(Color.WHITE));

        return this;
    }

    /**
     * Each call starts filteredItems as a new empty list, which showPopup refills every time it
     * opens.
     */
    public PopupList setItems(List<String> items) {
        this.items = items;
        this.filteredItems = new ArrayList<>();
        return this;
    }

    public PopupList setBackground(Drawable drawable) {
        recyclerView.setBackground(drawable);
        return this;
    }

    /**
     * index must be valid in items. The arrow is tinted to the text colour, and the container then
     * gets this as its click listener.
     */
    public PopupList setSelection(int index) {
        /*箭头按文字颜色着色*/
        arrowView.setImageDrawable(tint(arrowView.getDrawable(), selectedText.getCurrentTextColor()));
        selectedText.setText(items.get(index));
        container.setOnClickListener(this);
        return this;
    }

    public PopupList setDirection(PopupList.DIRECTION dir) {
        direction = dir;
        // The TextView also gets this as its listener, so taps on the text toggle the list as well
        // as taps on the container.
        selectedText.setOnClickListener(this);
        return this;
    }



    public Activity getActivity() {
        return activity;
    }

    /**
     * 初始化列表
     */
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        if (showDivider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(new MyParamAdapter());

    }


    /**
     * 展开popup控件
     */
    private void showPopup() {
        // 箭头旋转180度
        arrowView.setRotation(180);
        // 箭头状态
        arrowView.setTag(true);
        // 背景色状态
        container.setSelected(true);

        // 无数据源不显示下拉窗口
        if (items == null || items.size() < 2) {
            // The arrow and background have already been set to open, so with fewer than two items
            // no window appears, and the next click takes the dismiss branch and resets them.
            return;
        }
        // 不显示当前已选择的条目
        filteredItems.clear();
        // The list is rebuilt from items on every open, so changes to items show up without
        // calling setItems again.
        filteredItems.addAll(items);
        // remove(int) drops by position. A shown text that is not one of items, such as a default
        // text, leaves the list whole.
        int shownIndex = items.indexOf(selectedText.getText().toString());
        if (shownIndex >= 0) {
            filteredItems.remove(shownIndex);
        }
        // 初始化
        if (popupWindow == null) {
            // The adapter and window are created once; their size comes from the first open and is
            // not recomputed when the number of items changes.
            initRecyclerView();
            int popupWindowHeight;
            // Each row is as tall as the container, plus 1dp per row when dividers are on.
            // Example: 4 items with one shown leave 3; a 40px container at density 2 gives 3 * (40
            // + 2) = 126px.
            int itemCount = Math.min(filteredItems.size(), maxVisibleItems);
            if (showDivider) {
                popupWindowHeight = itemCount
                        * (container.getHeight() + dpToPx(1));
            } else {
                popupWindowHeight = itemCount * container.getHeight();
            }
            // The window width equals the container width, and the RecyclerView is the whole
            // content.
            popupWindow = new PopupWindow(recyclerView, container.getWidth(), popupWindowHeight);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // The window background is fully transparent, so only the RecyclerView's own
            // background shows.
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);
            // When the window closes on its own, such as by an outside touch, this brings the
            // arrow and container back to the closed state.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissPopup();
                }
            });
        }
        // items更新时复用popupWindow 数据源的更新会更新到recyclerView中
        recyclerView.getAdapter().notifyDataSetChanged();
        // showAsDropDown puts the window below the container. For TOP the y offset lifts it by its
        // own height plus the container's, e.g. -(126 + 40) = -166px, so it sits above.
        if (direction == PopupList.DIRECTION.BOTTOM) {
            popupWindow.showAsDropDown(container, 0, 0);
        } else {
            popupWindow.showAsDropDown(container, 0, -popupWindow.getHeight() - container.getHeight());
        }
    }

    /**
     * 关闭popup控件
     */
    final void dismissPopup() {
        // 背景色状态
        container.setSelected(false);
        // 箭头旋转，重置为0度
        arrowView.setRotation(0);
        // 箭头状态
        arrowView.setTag(false);

        // Before the first successful open the window is still null, so only the visual state is
        // reset.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @NonNull
    private TextView createItemView() {
        TextView itemView = new TextView(activity);
        // Rows match the container's size, and the text is 0.9 of the selected text size in
        // pixels, e.g. 40px gives 36px.
        itemView.setHeight(container.getHeight());
        itemView.setWidth(container.getWidth());
        itemView.setGravity(Gravity.CENTER);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedText.getTextSize() * 0.9f);
        itemView.setTextColor(Color.BLACK);
        return itemView;
    }

    /**
     *列表item点击监听
     *
     * @param listener
     */
    public void setItemSelectListener(OnItemSelectListener listener) {
        itemSelectListener = listener;
    }

    /**
     * Wrapping with DrawableCompat lets setTint work across API levels; the caller shows the
     * returned wrapped drawable instead of the original.
     */
    private Drawable tint(Drawable drawable, int color) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Dp to px
     *
     * @param dp Device-specific resource
     * @return pixel
     */
    private int dpToPx(float dp) {
        // Density comes from the container's context, so dpToPx needs init to have set the
        // container.
        float density = container.getContext().getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Adapter over filteredItems; its popupList field gives PopupItemClickListener access to the
     * enclosing list.
     */
    public class MyParamAdapter extends RecyclerView.Adapter {
        /**
         * 供条目点击监听访问外部列表
         */
        final PopupList popupList = PopupList.this;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            TextView itemView = createItemView();
            return new ItemViewHolder(itemView);
        }

        public void bindItemHolder(ItemViewHolder holder, int position) {
            // A new listener is attached on every bind and keeps the holder, so the tapped
            // position is read at click time.
            holder.textView.setOnClickListener(new PopupItemClickListener(this, holder));
            holder.textView.setText(filteredItems.get(position));
        }

        @Override
        public int getItemCount() {
            // A null filteredItems counts as no rows.
            return filteredItems == null ? 0 : filteredItems.size();
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        private ItemViewHolder(TextView itemView) {
            super(itemView);
            this.textView = itemView;
        }
    }

}
