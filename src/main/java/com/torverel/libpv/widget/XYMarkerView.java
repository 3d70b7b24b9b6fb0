/*
 * Chart marker that shows the highlighted entry's data string, or hides the text when the entry
 * has none. getOffsetForDrawingAtPoint records the point being drawn, and getOffset uses it to put
 * the marker above that point, moving it to the left when it would pass the chart's right edge.
 */
package com.torverel.libpv.widget;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.torverel.libpv.R;

public class XYMarkerView extends MarkerView {

    private TextView tvContent;
    private Context context;
    private float posX;
    private float posY;

    public XYMarkerView(Context context, Chart chart) {
        super(context, R.layout.libpv_custom_xy_marker_view);
        setChartView(chart);
        this.context = context;
        tvContent = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Entry data must be a String or null; any other type fails this cast.
        String content = (String) e.getData();
        if (content != null) {
            tvContent.setText(content);
            tvContent.setVisibility(VISIBLE);
        } else tvContent.setVisibility(GONE);
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        // The point is stored before delegating so that getOffset sees the current draw position.
        this.posX = posX;
        this.posY = posY;
        return super.getOffsetForDrawingAtPoint(posX, posY);
    }

    @Override
    public MPPointF getOffset() {
        float offsetX = 0;
        float offsetY = -getHeight();
        // With the point at x 900, a marker 200 wide and a chart 1000 wide, 1100 > 1000, so the
        // marker moves 200 to the left.
        if (posX + getWidth() > getChartView().getWidth()) {
            offsetX = -getWidth();
        }
        return new MPPointF(offsetX, offsetY);
    }
}
