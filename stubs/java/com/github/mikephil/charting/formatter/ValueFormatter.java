/*
 * Stand-in for com.github.mikephil.charting.formatter.ValueFormatter of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.formatter;

/**
 * Turns values into label text; subclasses override what they format.
 */
public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
