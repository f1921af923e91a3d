/*
 * Stand-in for com.github.mikephil.charting.components.Legend of the MPAndroidChart library, which
 * no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend (labels of the data sets).
 */
public class Legend extends ComponentBase {
}
