/*
 * Chart marker that, on each redraw, fetches label strings for the highlighted x index from a
 * LabelProvider and places itself beside the touched point. getOffsetForDrawingAtPoint records the
 * point before the library asks getOffset for the shift, so the offsets are computed from the
 * current point.
 */
package com.torverel.libes.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;

/**
 * MarkerView that shows a list of labels for the highlighted chart entry.
 */
public class ListMarkView extends MarkerView {
	private ArrayList<String> labels = new ArrayList<String>();
	private MarkerListView markerListView;
	private ArrayAdapter adapter;
	private LabelProvider showListener;
	private float pointX;
	private float pointY;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(markerListView != null){
			// Width is capped at the list's widest row. Height uses AT_MOST with Integer.MAX_VALUE
			// >> 2 so the list can take its full height, and the shift keeps that size inside a
			// MeasureSpec's size bits.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(markerListView.getMaxWidth(), MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected ListMarkView(Context context, int layoutResource){
		super(context, layoutResource);
	}


	// callbacks every time the MarkerView is redrawn, can be used to update the content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		ArrayList<String> strings = null;
		if (showListener != null) {
			// The highlight's x is truncated to an int index. A null from the provider leaves
			// labels empty, and labels is refilled in place, so the same list object is kept.
			strings = showListener.getLabels((int) highlight.getX());
		} else {
			strings = new ArrayList<String>();
		}
		labels.clear();
		if (strings != null) {
			labels.addAll(strings);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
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
		int xOffset = computeXOffset(pointX);
		int yOffset = computeYOffset(pointY);
		MPPointF offset = new MPPointF(xOffset, yOffset);
		return offset;
	}

	/**
	 * Example with a 1080 px screen and a 300 px marker: xpos 200 has 880 px to spare and gives 0,
	 * so the marker draws right of the point; xpos 900 gives -300, so it draws left. A 1000 px
	 * marker at xpos 200 gives -120, which pulls it back inside the screen.
	 */
	public int computeXOffset(float xpos) {
		int screenWidth = getWidthPixels();

		// switch sides
		if(xpos < screenWidth/2){
			if(screenWidth - xpos > getWidth()){
				return 0;
			}
			return (int)(screenWidth - xpos - getWidth());
		}else if(xpos < getWidth()){
			return (int) -xpos;
		}
		return -getWidth();
	}

	/**
	 * computes the y-offset that is needed in order for the marker to
	 * be displayed above the touched point
	 */
	public int computeYOffset(float ypos) {
		int yOffset = -getHeight();
		return yOffset;
	}

	public void setOnMarkerViewShowListener(LabelProvider mListener) {
		this.showListener = mListener;
	}

	public interface LabelProvider {
		ArrayList<String> getLabels(int index);
	}
	
	public int getWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
}
