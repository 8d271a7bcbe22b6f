/*
 * Stand-in for the MPAndroidChart library, which no package registry serves. It carries only the
 * members this app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * The label axis under (or over) the bars.
 */
public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private boolean drawGridLines = true;
    private int labelsToSkip;
    private boolean drawLabels = true;
    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawAxisLine = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private float yOffset = 5f;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /**
     * Labels left out after each drawn one: 0 draws every label, 1 every second.
     */
    public void setLabelsToSkip(int count) {
        this.labelsToSkip = count < 0 ? 0 : count;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setPosition(XAxisPosition pos) {
        this.position = pos;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /**
     * Size in dp.
     */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Gap in dp between the axis line and its labels.
     */
    public void setYOffset(float offset) {
        this.yOffset = offset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
