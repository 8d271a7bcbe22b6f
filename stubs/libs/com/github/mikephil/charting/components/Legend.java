/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It carries only the
 * members this app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

/**
 * The legend under a chart: one colour box with the series label.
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
