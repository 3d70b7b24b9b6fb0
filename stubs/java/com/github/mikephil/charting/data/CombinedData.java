package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's CombinedData (the library is not served): the data of a
 * CombinedChart, which the callers give line data only.
 */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    /** Takes the line data's sets as they are now. */
    public void setData(LineData data) {
        getDataSets().clear();
        getDataSets().addAll(data.getDataSets());
    }
}
