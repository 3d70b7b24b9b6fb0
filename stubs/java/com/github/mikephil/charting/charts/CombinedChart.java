package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

/**
 * Stand-in for MPAndroidChart's CombinedChart (the library is not served): keeps its combined
 * data, which the callers give lines only, and draws it plainly.
 */
public class CombinedChart extends Chart<CombinedData> {

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The data holds lines only, so there is no other layer to order. */
    public void setDrawOrder(DrawOrder[] order) {
    }

    /** The data holds no bars, so there is no bar shadow to draw. */
    public void setDrawBarShadow(boolean enabled) {
    }

    public enum DrawOrder {
        LINE
    }
}
