/*
 * Lays out its children centred on caller-supplied points instead of the usual FrameLayout
 * placement. layoutTextViews() stores the point list and calls layout() with the view's current
 * bounds, and onLayout() places child i around entry i. While no list has been given, onLayout
 * falls back to FrameLayout's own layout.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class LottieTextLayout extends FrameLayout {

    private ArrayList<double[]> textViewPos;

    public LottieTextLayout(@NonNull Context context) {
        this(context, null);
    }

    public LottieTextLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LottieTextLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void layoutTextViews(ArrayList<double[]> textViewPos) {
        this.textViewPos = textViewPos;
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (textViewPos != null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (textViewPos.get(i) != null) {
                    // Centre minus half the measured size, clamped at 0 and relative to this
                    // layout, e.g. point (100, 50) with a 40×20 child gives left 80, top 40; a
                    // child with a null entry is not moved in this pass.
                    int l2 = Math.max(0, (int) (textViewPos.get(i)[0] - getChildAt(i).getMeasuredWidth() / 2));
                    int t2 = Math.max(0, (int) (textViewPos.get(i)[1] - getChildAt(i).getMeasuredHeight() / 2));
                    getChildAt(i).layout(l2, t2, getChildAt(i).getMeasuredWidth() + l2, getChildAt(i).getMeasuredHeight() + t2);
                }
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }
}
