/*
 * Stand-in for MPAndroidChart's BarEntry (the chart library is served by no registry here): one bar,
 * drawn from 0 to y at x.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
