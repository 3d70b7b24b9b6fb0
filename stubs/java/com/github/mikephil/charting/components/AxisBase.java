package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served): the range, labels, grid
 * lines and axis line of one axis, which the stand-in chart draws.
 */
public abstract class AxisBase extends ComponentBase {
    private float granularity;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int gridColor = Color.LTGRAY;
    private int axisLineColor = Color.GRAY;
    private IAxisValueFormatter valueFormatter;

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** Older name of setAxisMinimum. */
    public void setAxisMinValue(float min) {
        setAxisMinimum(min);
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * How many labels the axis shows. Forced, they are spread evenly from the minimum to the
     * maximum; else there are at most that many, on a round step (1, 2 or 5 times a power of ten).
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The set minimum, or else the data's. */
    public float resolveMinimum(float dataMinimum) {
        return Float.isNaN(axisMinimum) ? dataMinimum : axisMinimum;
    }

    /** The set maximum, or else the data's. */
    public float resolveMaximum(float dataMaximum) {
        return Float.isNaN(axisMaximum) ? dataMaximum : axisMaximum;
    }

    /** The label values from min to max, as setLabelCount tells, at least the granularity apart. */
    public float[] labelValues(float min, float max) {
        if (max <= min) {
            return new float[]{min};
        }
        float step = (max - min) / (labelCount - 1);
        float first = min;
        int count = labelCount;
        if (!forceLabels) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double residual = step / magnitude;
            step = (float) (magnitude * (residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1));
            step = Math.max(step, granularity);
            first = (float) Math.ceil(min / step) * step;
            count = (int) Math.floor((max - first) / step + 1e-4) + 1;
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    public String formatLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("0.#").format(value);
    }
}
