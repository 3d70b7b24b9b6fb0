package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart (the library is not served, and a renderer is not rebuilt):
 * a plain view that keeps the data it is given and draws it plainly, with the axes' labels, grid
 * lines and axis lines and the description. A tap highlights the nearest entry and shows the
 * marker there. It does not drag, zoom or animate.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private T data;
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.DKGRAY;
    private boolean touchEnabled = true;
    private boolean drawGridBackground;
    private MarkerView marker;
    private Highlight highlight;
    private Entry highlightedEntry;
    // The data area and the value ranges of the last drawing; a touch is mapped through them.
    private final RectF content = new RectF();
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Replaces the data and drops the highlight. */
    public void setData(T data) {
        this.data = data;
        highlight = null;
        highlightedEntry = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The stand-in does not drag. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The view drawn at the highlighted entry. */
    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** The stand-in draws at once, without animation. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** Room left on both sides of the first and last x value, in x units. */
    protected float getXSpace() {
        return 0;
    }

    private boolean hasEntries() {
        if (data != null) {
            for (DataSet<? extends Entry> set : data.getDataSets()) {
                if (!set.getValues().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private void computeRanges() {
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        float dataYMin = Float.MAX_VALUE;
        float dataYMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry entry : set.getValues()) {
                dataXMin = Math.min(dataXMin, entry.getX());
                dataXMax = Math.max(dataXMax, entry.getX());
                dataYMin = Math.min(dataYMin, entry.getY());
                dataYMax = Math.max(dataYMax, entry.getY());
            }
        }
        xMin = xAxis.resolveMinimum(dataXMin - getXSpace());
        xMax = Math.max(xAxis.resolveMaximum(dataXMax + getXSpace()), xMin + 1);
        yMin = axisLeft.resolveMinimum(dataYMin);
        yMax = Math.max(axisLeft.resolveMaximum(dataYMax), yMin + 1);
    }

    private void usePaint(int color, Paint.Style style) {
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = 10 * density;
        float margin = 8 * density;
        paint.setTextSize(textSize);
        if (!hasEntries()) {
            usePaint(noDataTextColor, Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeRanges();
        float labelSpace = 40 * density;
        content.set(axisLeft.isEnabled() ? labelSpace : margin, margin,
                getWidth() - (axisRight.isEnabled() ? labelSpace : margin),
                getHeight() - (xAxis.isEnabled() ? 2 * margin + textSize : margin));
        if (drawGridBackground) {
            usePaint(Color.rgb(240, 240, 240), Paint.Style.FILL);
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, content.left, Paint.Align.RIGHT, -margin / 2);
        drawYAxis(canvas, axisRight, content.right, Paint.Align.LEFT, margin / 2);
        if (xAxis.isEnabled()) {
            for (float value : xAxis.labelValues(xMin + getXSpace(), xMax - getXSpace())) {
                float x = toPixelX(value);
                drawLabel(canvas, xAxis, x, content.top, x, content.bottom, Paint.Align.CENTER, x,
                        content.bottom + margin + textSize, value);
            }
            drawAxisLine(canvas, xAxis, content.left, content.bottom, content.right, content.bottom);
        }
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        for (DataSet<? extends Entry> set : sets) {
            if (set instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) set);
            } else if (set instanceof BarDataSet) {
                drawBars(canvas, (BarDataSet) set);
            }
            if (set.isDrawValuesEnabled()) {
                usePaint(Color.DKGRAY, Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(set.getValueTextSize() * density);
                for (Entry entry : set.getValues()) {
                    canvas.drawText(new DecimalFormat("0.#").format(entry.getY()), toPixelX(entry.getX()),
                            toPixelY(entry.getY()) - margin / 2, paint);
                }
                paint.setTextSize(textSize);
            }
        }
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            usePaint(description.getTextColor(), Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - margin, getHeight() - margin, paint);
        }
        if (highlightedEntry != null) {
            DataSet<? extends Entry> set = sets.get(highlight.getDataSetIndex());
            float x = toPixelX(highlightedEntry.getX());
            float y = toPixelY(highlightedEntry.getY());
            usePaint(set.getHighLightColor(), Paint.Style.STROKE);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (set instanceof LineDataSet && ((LineDataSet) set).isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (marker != null) {
                marker.draw(canvas, x, y);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float textOffset) {
        if (!axis.isEnabled()) {
            return;
        }
        for (float value : axis.labelValues(yMin, yMax)) {
            float y = toPixelY(value);
            drawLabel(canvas, axis, content.left, y, content.right, y, align, x + textOffset,
                    y + paint.getTextSize() / 3, value);
        }
        drawAxisLine(canvas, axis, x, content.top, x, content.bottom);
    }

    /** Draws the grid line of one label, if the axis has grid lines, then the label's text. */
    private void drawLabel(Canvas canvas, AxisBase axis, float startX, float startY, float stopX, float stopY,
                           Paint.Align align, float textX, float textY, float value) {
        if (axis.isDrawGridLinesEnabled()) {
            usePaint(axis.getGridColor(), Paint.Style.STROKE);
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
        usePaint(axis.getTextColor(), Paint.Style.FILL);
        paint.setTextAlign(align);
        canvas.drawText(axis.formatLabel(value), textX, textY, paint);
    }

    private void drawAxisLine(Canvas canvas, AxisBase axis, float startX, float startY, float stopX, float stopY) {
        if (axis.isDrawAxisLineEnabled()) {
            usePaint(axis.getAxisLineColor(), Paint.Style.STROKE);
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty()) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = toPixelX(entries.get(i).getX());
            float y = toPixelY(entries.get(i).getY());
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(toPixelX(entries.get(entries.size() - 1).getX()), content.bottom);
            fill.lineTo(toPixelX(entries.get(0).getX()), content.bottom);
            fill.close();
            Drawable fillDrawable = set.getFillDrawable();
            if (fillDrawable != null) {
                int saveCount = canvas.save();
                canvas.clipPath(fill);
                fillDrawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                fillDrawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            } else {
                usePaint(set.getColor(), Paint.Style.FILL);
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        usePaint(set.getColor(), Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(line, paint);
        if (set.isDrawCirclesEnabled()) {
            usePaint(set.getColor(), Paint.Style.FILL);
            for (Entry entry : entries) {
                canvas.drawCircle(toPixelX(entry.getX()), toPixelY(entry.getY()), 3 * density, paint);
            }
        }
    }

    /** Each bar is 0.85 x units wide, from 0 (or the nearest end of the y range) to its value. */
    private void drawBars(Canvas canvas, BarDataSet set) {
        usePaint(set.getColor(), Paint.Style.FILL);
        float base = toPixelY(Math.max(yMin, Math.min(0, yMax)));
        for (Entry entry : set.getValues()) {
            float top = toPixelY(entry.getY());
            canvas.drawRect(toPixelX(entry.getX() - 0.425f), Math.min(top, base),
                    toPixelX(entry.getX() + 0.425f), Math.max(top, base), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX());
            performClick();
        }
        return true;
    }

    /**
     * Highlights the entry nearest to the touched x among the sets that allow it, and refreshes
     * the marker for it. Touching the highlighted entry again drops the highlight.
     */
    private void highlightNearest(float touchX) {
        Entry nearest = null;
        int nearestSet = -1;
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            if (!sets.get(i).isHighlightEnabled()) {
                continue;
            }
            for (Entry entry : sets.get(i).getValues()) {
                if (nearest == null
                        || Math.abs(toPixelX(entry.getX()) - touchX) < Math.abs(toPixelX(nearest.getX()) - touchX)) {
                    nearest = entry;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null || nearest == highlightedEntry) {
            highlight = null;
            highlightedEntry = null;
        } else {
            highlight = new Highlight(nearest.getX(), nearestSet);
            highlightedEntry = nearest;
            if (marker != null) {
                marker.refreshContent(nearest, highlight);
            }
        }
        invalidate();
    }
}
