/*
 * Stand-in for com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider of the
 * MPAndroidChart library, which no registry serves. Written from the app's call sites.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * A chart that holds line data; handed to fill formatters.
 */
public interface LineDataProvider {
    LineData getLineData();
}
