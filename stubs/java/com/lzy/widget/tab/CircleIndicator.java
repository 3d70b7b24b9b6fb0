package com.lzy.widget.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for lzy view-core's CircleIndicator (the library is not served): one dot for each page
 * of a ViewPager, the current page's dot filled. A page change moves the filled dot; a tap on a
 * dot turns the pager to its page.
 */
public class CircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 16 * density;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    /** x of the centre of dot i; the row of dots is centred in the view. */
    private float dotX(int i) {
        return getWidth() / 2f + (i - (getCount() - 1) / 2f) * spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < getCount(); i++) {
            paint.setStyle(i == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(dotX(i), getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < getCount(); i++) {
                if (Math.abs(dotX(i) - event.getX()) < Math.abs(dotX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            viewPager.setCurrentItem(nearest);
            performClick();
        }
        return true;
    }
}
