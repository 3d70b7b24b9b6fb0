package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's ChartData (the library is not served): the data sets of a chart.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets = new ArrayList<>();

    @SafeVarargs
    public ChartData(T... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Sets the value text size of each data set held now. */
    public void setValueTextSize(float size) {
        for (T dataSet : dataSets) {
            dataSet.setValueTextSize(size);
        }
    }

    /** Turns the value texts of each data set held now on or off. */
    public void setDrawValues(boolean enabled) {
        for (T dataSet : dataSets) {
            dataSet.setDrawValues(enabled);
        }
    }
}
