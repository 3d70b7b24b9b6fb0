/*
 * Builds a popup list of strings that opens at the bottom of the activity window and writes the
 * chosen entry back into a TextView. Callers chain init, setItems and optionally setFilteredItems,
 * then build, which creates the adapter and an EasyPopup once. showDropDown opens it and scrolls
 * to the entry matching the TextView's text. Each bound row gets an ItemClickListener that passes
 * taps through FastClickFilterAspect and reads filteredItems, anchorView and selectListener
 * straight from this instance.
 */
package com.torverel.libplc.widget;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libplc.R;

import java.util.List;

/**
 * 自定义底部弹出列表
 */
public class DropdownList {

    private Activity activity;
    /**
     * Frame that holds recyclerView with 10dp margins on each side and is handed to the popup as
     * its content view.
     */
    private FrameLayout contentLayout;

    /**
     * 列表数据
     */
    private List<String> items;
    /**
     * Package-private because ItemClickListener reads it on a tap; build points it at items when
     * it is null or empty.
     */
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
     * Created once by build; showDropDown and dismiss return early while it is still null.
     */
    private com.zyyoona7.lib.EasyPopup popupWindow;
    private RecyclerView recyclerView;

    /**
     * 视图缓存
     */
    TextView anchorView;

    public interface OnSelectListener {

        /**
         * 选择之后的回调
         *
         * @param selectedIndex 选中position
         */
        void onSelect(int selectedIndex);
    }

    OnSelectListener selectListener;

    /**
     * Must run first, because dpToPx and every view here need activity; the layout manager and
     * adapter are attached later by build.
     */
    public DropdownList init(Activity activity, TextView textView) {
        this.activity = activity;
        this.anchorView = textView;
        this.contentLayout = new FrameLayout(activity);
        // Example: at density 3 the 10dp margin is 30px.
        int margin = dpToPx(10);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        /*圆角效果*/
        recyclerView.setBackground(ContextCompat.getDrawable(activity, R.drawable.libplc_shape_radius6));
        this.contentLayout.addView(recyclerView);
        return this;
    }

    public DropdownList setItems(List<String> items) {
        // If filteredItems was only build's fallback alias of the old items, it is cleared so the
        // next build points it at the new list; a list passed to setFilteredItems is kept.
        if (this.filteredItems == this.items) {
            this.filteredItems = null;
        }
        this.items = items;
        return this;
    }

    public DropdownList setFilteredItems(List<String> items) {
        this.filteredItems = items;
        return this;
    }

    /**
     * 重要Api build 必须调用
     *
     * @return
     */
    public DropdownList build() {
        if (filteredItems == null || filteredItems.isEmpty()) {
            filteredItems = items;
        }
        // Only the first build creates the adapter and popup, so the height computed here stays
        // fixed for later builds.
        if (popupWindow == null) {
            initRecyclerView();
            int popupWindowHeight;
            // The value is a height in pixels: 20dp for the frame's top and bottom margins plus
            // 50dp per visible row (42dp view plus 4dp margins above and below), capped at
            // maxVisibleItems. Example: density 2 and 8 items give 40 + 5*100 = 540px.
            int itemCount = dpToPx(20f) + Math.min(maxVisibleItems, items.size()) * dpToPx(50f);
            // One extra dp per visible row for the divider; in the example above that adds 5*2 =
            // 10px, giving 550px.
            if (showDivider) {
                itemCount += Math.min(maxVisibleItems, items.size()) * dpToPx(1f);
            }
            popupWindowHeight = itemCount;
            // Focus and outside touch are enabled and the area behind is dimmed to 0.4; the width
            // comes from getStatusBarHeight, which returns the screen width.
            popupWindow = new com.zyyoona7.lib.EasyPopup(activity)
                    .setContentView(this.contentLayout)
                    .setFocusAndOutsideEnable(true)
                    .setBackgroundDimEnable(true)
                    .setDimValue(0.4f)
                    .setWidth(getStatusBarHeight())
                    .setHeight(popupWindowHeight)
                    .setAnimationStyle(R.style.PopupWindowAnimation)
                    .createPopup();
        }
        return this;
    }

    /**
     * Returns the application's screen width from ScreenUtils; build uses it as the popup width.
     */
    private int getStatusBarHeight() {
        return ScreenUtils.getScreenWidth(activity.getApplication());
    }

    /**
     * 从底部弹出列表
     */
    public void showDropDown() {
        if (popupWindow == null) {
            return;
        }
        // Anchors to the activity's decor view with Gravity.BOTTOM, so the list rises from the
        // bottom edge of the window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        if (anchorView != null) {
            // The trimmed text is looked up by equals in filteredItems, and a match scrolls that
            // row into view; text with no match leaves the scroll position unchanged.
            String currentText = anchorView.getText().toString().trim();
            if (filteredItems.indexOf(currentText) >= 0) {
                recyclerView.scrollToPosition(filteredItems.indexOf(currentText));
            }
        }
    }

    public void dismiss() {
        if (popupWindow == null) {
            return;
        }
        popupWindow.dismiss();
    }

    public Activity getActivity() {
        return activity;
    }


    /**
     * 初始化列表
     */
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Auto-measure lets the RecyclerView size itself to its rows inside the wrap-content
        // frame.
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        if (showDivider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(new DropdownAdapter());
    }

    /**
     * Rows are 42dp high with 4dp margins, which matches the 50dp per row in build; the text
     * colour is a state list keyed on the selected state that bindItemHolder sets.
     */
    @NonNull
    private TextView createItemView() {
        TextView itemView = new TextView(activity);
        int margin = dpToPx(4);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(42));
        layoutParams.setMargins(margin, margin, margin, margin);
        itemView.setLayoutParams(layoutParams);
        itemView.setGravity(Gravity.CENTER);
        itemView.setTextSize(16);
        itemView.setTextColor(ContextCompat.getColorStateList(activity, R.color.libplc_secected));
        return itemView;
    }

    /**
     * 列表item点击监听
     *
     * @param listener
     */
    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    /**
     * Dp to px
     *
     * @param dp Device-specific resource
     * @return pixel
     */
    private int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 1dp at density 1.5
        // gives 1.5 + 0.5 = 2px.
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Inner adapter; its dropdownList field gives ItemClickListener a path back to the enclosing
     * list.
     */
    public class DropdownAdapter extends RecyclerView.Adapter {
        /**
         * 供条目点击监听访问外部列表
         */
        final DropdownList dropdownList = DropdownList.this;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((DropdownItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public DropdownItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            TextView itemView = createItemView();
            return new DropdownItemViewHolder(itemView);
        }

        public void bindItemHolder(DropdownItemViewHolder holder, int position) {
            // Row text comes from items, while the selected check below compares the untrimmed
            // anchor text with filteredItems at the same position.
            holder.textView.setText(items.get(position));
            if (anchorView != null && filteredItems.get(position).equals(anchorView.getText().toString())) {
                //当前文本对应的条目设为选中状态
                holder.textView.setSelected(true);
            } else {
                holder.textView.setSelected(false);
            }

            // A new listener is attached on every bind and keeps the holder, so the clicked
            // position is read at tap time through getAdapterPosition.
            holder.textView.setOnClickListener(new ItemClickListener(this, holder));
        }

        @Override
        public int getItemCount() {
            // Row count follows items; a null list shows no rows.
            return items == null ? 0 : items.size();
        }
    }

    public class DropdownItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        private DropdownItemViewHolder(TextView itemView) {
            super(itemView);
            this.textView = itemView;
        }
    }

}
