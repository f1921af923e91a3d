/*
 * Stand-in for com.github.mikephil.charting.components.YAxis of the MPAndroidChart library, which
 * no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis of a chart, on its left or right side.
 */
public class YAxis extends AxisBase {
    /**
     * The side of the axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency position) {
    }
}
