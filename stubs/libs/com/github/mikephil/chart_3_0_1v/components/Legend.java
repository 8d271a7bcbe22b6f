/*
 * Stand-in for the MPAndroidChart library (its 3.0.1 API, repackaged), which no package registry
 * serves. It carries only the members this app calls, written from those callers.
 */
package com.github.mikephil.chart_3_0_1v.components;

/**
 * The legend under a chart: a colour box and label per slice. It is drawn only while enabled.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
