/*
 * ListView that sizes itself to its widest row and its full content height, so every row shows at
 * once; ListMarkView reads getMaxWidth for the same width cap.
 */
package com.torverel.libes.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 自定义标准listView
 * 
 */
public class MarkerListView extends ListView {
    public MarkerListView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    public MarkerListView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取值近似无穷大的heightMeasureSpec，以便梯控件按真实高度展开
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(MeasureSpec.makeMeasureSpec(getMaxWidth(),MeasureSpec.AT_MOST), heightMeasureSpec);
    }

    /**
     * Builds fresh views for all adapter rows on each call, measures them unconstrained and keeps
     * the widest; no adapter or no rows gives 0. Widths 120 and 340 on a 1080 px screen give 340,
     * while a 1200 px row gives 1030.
     */
    public int getMaxWidth(){
        if(this.getAdapter() == null){
            return 0;
        }
        int count = this.getAdapter().getCount();
        View listItem = null;
        int maxWidth=0;
        for (int i = 0; i < count; i++) {
            listItem = this.getAdapter().getView(i, null, this);
            listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if(listItem.getMeasuredWidth()>maxWidth){
                maxWidth=listItem.getMeasuredWidth();
            }
        }
        if(getResources().getDisplayMetrics().widthPixels<maxWidth){
            return getResources().getDisplayMetrics().widthPixels-50;
        }
        return maxWidth;
    }
}
