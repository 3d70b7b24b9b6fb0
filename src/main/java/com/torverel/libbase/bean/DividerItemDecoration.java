/*
 * Reserves room for a divider in each row's offsets, then paints the drawable into that room
 * before the rows are drawn, across the list's width inside its padding. getItemOffsets and onDraw
 * apply the same rule: a line below every row except the last unless showLastDivider, and one
 * above the first row only with showFirstDivider. Both take the drawable's intrinsic height as the
 * line's thickness.
 */
package com.torverel.libbase.bean;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线: draws the drawable between the rows of a vertical list, and optionally above the
 * first row and below the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, keeps its offsets as passed
        // in.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = divider.getIntrinsicHeight();
        outRect.top = position == 0 && showFirstDivider ? height : 0;
        // Example: with 5 items and showLastDivider false, position 4 gets bottom 0 and positions
        // 0 to 3 get the height.
        boolean last = position == state.getItemCount() - 1;
        outRect.bottom = !last || showLastDivider ? height : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == 0 && showFirstDivider) {
                // Drawn in the gap reserved above the first row, ending at its top edge.
                divider.setBounds(left, child.getTop() - height, right, child.getTop());
                divider.draw(canvas);
            }
            if (position != state.getItemCount() - 1 || showLastDivider) {
                // Fills the gap that getItemOffsets added under the child, from its bottom edge
                // down by the height.
                divider.setBounds(left, child.getBottom(), right, child.getBottom() + height);
                divider.draw(canvas);
            }
        }
    }
}
