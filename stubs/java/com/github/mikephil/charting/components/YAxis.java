package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served): a value axis beside the data.
 */
public class YAxis extends AxisBase {

    /** The axis that a data set is drawn against; the callers use the left one only. */
    public enum AxisDependency {
        LEFT
    }
}
