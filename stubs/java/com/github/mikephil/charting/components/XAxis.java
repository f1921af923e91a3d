/*
 * Stand-in for com.github.mikephil.charting.components.XAxis of the MPAndroidChart library, which
 * no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis of a chart.
 */
public class XAxis extends AxisBase {
    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
