/*
 * Stand-in for com.github.mikephil.charting.formatter.IFillFormatter of the MPAndroidChart library,
 * which no registry serves. Written from the app's call sites (lambdas of two arguments).
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Gives the y value down to which a filled line is filled.
 */
public interface IFillFormatter {
    float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider);
}
