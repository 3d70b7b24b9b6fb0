package com.elmelin.widget.exdialog.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 设置了最大高度的布局
 * 宽度由 Android 系统处理，但是可以设置比例
 *
 */

public class MaxHeightLayout extends FrameLayout {

  private float maxRatio = 0.6f;

  private int maxHeight = 0;

  public MaxHeightLayout(Context context) {
    super(context);
    updateMaxHeight();
  }

  public MaxHeightLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    updateMaxHeight();
  }

  public MaxHeightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updateMaxHeight();
  }

  /**
   * Runs from the constructors and setMaxRatio; with the default 0.6 ratio, a 2000 px screen gives
   * a 1200 px cap.
   */
  private void updateMaxHeight() {
    // 未设置最大高度时按比例计算
    if (maxHeight <= 0) {
      maxHeight = (int) (maxRatio * getScreenHeight(getContext()));
    }
    // 当外部同时设置了最大高度比例和绝对高度
    else {
      maxHeight = (int) Math.min(maxHeight, maxRatio * getScreenHeight(getContext()));
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Re-measure only when content exceeds the cap, forcing exactly the cap; shorter content keeps
    // its own height.
    if (getMeasuredHeight() > maxHeight) {
      super.onMeasure(widthMeasureSpec,
          MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
      );
    }
  }

  /**
   * 获取屏幕高度
   *
   * @param context 安卓上下文
   * @return 屏幕高度
   */
  private int getScreenHeight(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      Point point = new Point();
      wm.getDefaultDisplay().getSize(point);
      return point.y;
    }

    // Without a WindowManager the screen height is 0, so the cap becomes 0.
    return 0;
  }

  public float getMaxRatio() {
    return maxRatio;
  }

  public void setMaxRatio(float maxRatio) {
    // A cap that still comes from the old ratio is worked out again from the new one
    if (maxHeight == (int) (this.maxRatio * getScreenHeight(getContext()))) {
      maxHeight = 0;
    }
    this.maxRatio = maxRatio;
    updateMaxHeight();
    requestLayout();
  }

  public float getMaxHeight() {
    return maxHeight;
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
