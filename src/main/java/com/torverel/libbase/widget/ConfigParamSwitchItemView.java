/*
 * Frame layout that takes a second touch-down arriving within 500 ms of the previous one, so a
 * quick double tap does not reach its child views.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 设置
 */

public class ConfigParamSwitchItemView extends FrameLayout {
    public ConfigParamSwitchItemView(Context context) {
        this(context, null);
    }

    public ConfigParamSwitchItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfigParamSwitchItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static, so every instance shares one timestamp: a tap on one row followed within 500 ms by a
     * tap on another row is also intercepted.
     */
    private static long mStartTime;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touch-down is timed; all other events pass to the children.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Example: downs at 1000 ms and 1300 ms differ by 300, so the second is intercepted and
        // the timestamp moves to 1300, which means a third down at 1700 is intercepted as well.
        if (System.currentTimeMillis() - mStartTime < 500) {
            //处理按钮的双击情况
            mStartTime = System.currentTimeMillis();
            return true;
        }
        mStartTime = System.currentTimeMillis();
        return false;
    }
}
