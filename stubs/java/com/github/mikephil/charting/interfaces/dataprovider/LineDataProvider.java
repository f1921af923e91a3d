/*
 * Stand-in for com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider of the
 * MPAndroidChart library, which no registry serves. Written from the app's call sites: the app's
 * fill formatters take it as an argument and read nothing from it, so it is a type only.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

/**
 * A chart that holds line data; handed to fill formatters.
 */
public interface LineDataProvider {
}
