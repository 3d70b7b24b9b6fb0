/*
 * Chart marker that shows a time plus charging and discharging values for the highlighted x index,
 * read from two parallel entry lists. It sits above the touched point and flips to the point's
 * left near the chart's right edge.
 */
package com.torverel.libes.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.torverel.libes.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.ArrayList;

public class XYMarkerView extends MarkerView {
	private TextView contentView;
	private Context context;
	private ArrayList<Entry> chargeEntries;
	private ArrayList<Entry> dischargeEntries;
	private float pointX;
	private float pointY;


	public XYMarkerView(Context context, Chart chartView) {
		super(context, R.layout.libes_custom_xy_marker_view);
		this.setChartView(chartView);
		this.context = context;
		contentView = (TextView) findViewById(R.id.tv_content);
	}

	/**
	 * Only this constructor sets the two lists that refreshContent indexes; the first constructor
	 * leaves them null.
	 */
	public XYMarkerView(FragmentActivity context, LineChart chart, ArrayList<Entry> values_one, ArrayList<Entry> values_two) {
		this(context, chart);
		this.chargeEntries = values_one;
		this.dischargeEntries = values_two;
	}

	// callbacks every time the MarkerView is redrawn, can be used to update the content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		// Entry data must be a String holding a newline and a carriage return, and x must be a
		// valid index into both lists. Data "08:00\n\rkWh" gives time "08:00" and label "kWh", and
		// both values are truncated to int.
		int index = (int) e.getX();
		String str = (String) e.getData();
		String time = str.split("\n")[0];
		String label = str.split("\r")[1];
		int value_one = (int) chargeEntries.get(index).getY();
		int value_two = (int) dischargeEntries.get(index).getY();
		String text = time + "\n"
				+ ResourceStrings.getStringById(R.string.I18N_COMMON_CHARGING) +":"+ value_one + label
				+ "\n"
				+ ResourceStrings.getStringById(R.string.I18N_COMMON_DISCHARGING)  +":"+ value_two + label;
		if (text != null) {
			this.contentView.setText(text);
			this.contentView.setVisibility(View.VISIBLE);
		} else {
			this.contentView.setVisibility(View.GONE);
		}
		super.refreshContent(e, highlight);
	}

	@Override
	public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
		pointX = posX;
		pointY = posY;
		return super.getOffsetForDrawingAtPoint(posX, posY);
	}

	@Override
	public MPPointF getOffset() {

		float yOffset = -getHeight();
		float xOffset = 0;

		// Example with a 1000 px chart and a 200 px marker: at pointX 850 the marker would reach
		// 1050, so it shifts by -200 to sit left of the point; at 500 it stays at 0.
		if (pointX + getWidth() > getChartView().getWidth()) {
			xOffset = -getWidth();
		}
		return new MPPointF(xOffset, yOffset);
	}
}
