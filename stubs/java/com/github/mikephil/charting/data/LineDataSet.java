package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served): a series that the
 * stand-in chart draws as straight segments, with optional circles and fill.
 */
public class LineDataSet extends DataSet<Entry> {
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private boolean drawHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** The stand-in draws straight segments, so the curve's intensity changes nothing. */
    public void setCubicIntensity(float intensity) {
    }

    /** The width of the line, in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** Whether the area below the line is filled, with the fill drawable or else the line colour. */
    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlightIndicator = enabled;
    }

    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlightIndicator;
    }
}
