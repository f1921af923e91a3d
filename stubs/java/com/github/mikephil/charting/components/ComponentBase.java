/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A part of a chart (axis, legend, description) that can be switched off and has a text colour.
 */
public abstract class ComponentBase {
    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
