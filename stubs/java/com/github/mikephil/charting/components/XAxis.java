package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (the library is not served): the axis that the stand-in
 * chart draws below its data.
 */
public class XAxis extends AxisBase {

    /** The stand-in draws the x axis at the bottom, the one place that the callers ask for. */
    public void setPosition(XAxisPosition position) {
    }

    public enum XAxisPosition {
        BOTTOM
    }
}
