/*
 * Stand-in for the MPAndroidChart library (its 3.0.1 API, repackaged), which no package registry
 * serves. It carries only the members this app calls, written from those callers.
 */
package com.github.mikephil.chart_3_0_1v.data;

/**
 * One slice: its value and label.
 */
public class PieEntry {

    private float value;
    private String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
