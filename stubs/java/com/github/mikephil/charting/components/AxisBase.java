/*
 * Stand-in for com.github.mikephil.charting.components.AxisBase of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * What the axes share: their settings and the value range the chart computed for them. The
 * stand-in chart draws no grid, labels or axis lines, so those settings change nothing.
 */
public abstract class AxisBase extends ComponentBase {
    private float mAxisMinimum;
    private float mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawGridLinesBehindData(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setLabelCount(int count) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    /**
     * Sets the axis range from the data's range; an empty range is widened by one on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin == dataMax) {
            dataMin -= 1f;
            dataMax += 1f;
        }
        mAxisMinimum = dataMin;
        mAxisMaximum = dataMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
