package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

/**
 * Stand-in for MPAndroidChart's BarChart (the library is not served): keeps its bar data and
 * draws it plainly.
 */
public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Half a unit on each side, so that the first and last bars fit whole. */
    @Override
    protected float getXSpace() {
        return 0.5f;
    }
}
