/*
 * Stand-in for the MPAndroidChart library (its 3.0.1 API, repackaged), which no package registry
 * serves. It carries only the members this app calls, written from those callers.
 */
package com.github.mikephil.chart_3_0_1v.data;

/**
 * What a pie chart shows: one data set.
 */
public class PieData {

    private PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Sum of all slice values.
     */
    public float getYValueSum() {
        float sum = 0f;
        if (dataSet != null) {
            for (PieEntry e : dataSet.getEntries()) {
                sum += e.getValue();
            }
        }
        return sum;
    }
}
