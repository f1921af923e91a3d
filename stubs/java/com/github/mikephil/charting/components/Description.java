/*
 * Stand-in for com.github.mikephil.charting.components.Description of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites; holds only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text.
 */
public class Description extends ComponentBase {
}
