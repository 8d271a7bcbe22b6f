/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It carries only the
 * members this app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The x labels and the bar series drawn over them.
 */
public class BarData {

    private List<String> xVals;
    private BarDataSet dataSet;

    public BarData(ArrayList<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Number of bar slots: the label count, or more when an entry sits past the last label.
     */
    public int getXValCount() {
        int count = xVals.size();
        if (dataSet != null) {
            for (BarEntry e : dataSet.getEntries()) {
                if (e.getXIndex() + 1 > count) {
                    count = e.getXIndex() + 1;
                }
            }
        }
        return count;
    }
}
