/*
 * Lets a refresh layout sit over a horizontally swiping child. It stops intercepting a gesture
 * once it is mainly horizontal and otherwise leaves the choice to SwipeRefreshLayout. The starting
 * point and the flag live across the events of one gesture.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 解决ViewPager和SwipeRefreshLayout滑动冲突
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * This is the minimum distance, in pixels, before a movement counts as a drag.
     */
    private final int mTouchSlop;
    private float startY;
    private float startX;
    /**
     * Once set, every later MOVE of the gesture is passed through, until DOWN, UP or CANCEL resets
     * it.
     */
    private boolean mIsVpDragger;

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录手指按下的位置
                startY = ev.getY();
                startX = ev.getX();
                // 初始化标志
                mIsVpDragger = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 如果viewpager正在拖拽中，那么不拦截它的事件，直接return false；
                if (mIsVpDragger) {
                    return false;
                }
                // 获取当前手指位置
                double endY = ev.getY();
                double endX = ev.getX();
                double distanceX = Math.abs(endX - startX);
                double distanceY = Math.abs(endY - startY);
                // 如果X轴位移大于Y轴位移，那么将事件交给viewpager处理。
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mIsVpDragger = true;
                    return false;
                }
                break;
            // 手指抬起或者取消时
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 初始化标志
                mIsVpDragger = false;
                break;
        }
        // 如果是Y轴位移大于X轴，事件交给swipeRefreshLayout处理。
        return super.onInterceptTouchEvent(ev);
    }
}
