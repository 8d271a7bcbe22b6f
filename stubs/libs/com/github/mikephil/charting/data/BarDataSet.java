/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It carries only the
 * members this app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The bars of one series with the way they are drawn.
 */
public class BarDataSet {

    private List<BarEntry> entries;
    private String label;
    private float barSpacePercent = 15f;
    private boolean visible = true;
    private int color = Color.rgb(140, 234, 255);
    private int highLightColor = Color.BLACK;
    private boolean drawValues = true;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;

    public BarDataSet(ArrayList<BarEntry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<BarEntry>() : yVals;
        this.label = label;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Share of each slot left empty between bars, in percent (50 gives bars half a slot wide).
     */
    public void setBarSpacePercent(float percent) {
        this.barSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /**
     * Size in dp.
     */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
