/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart (axis, legend, description) that can be switched off and has a text colour.
 * The stand-in chart draws no axes, legend or description, so the settings change nothing.
 */
public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
    }
}
