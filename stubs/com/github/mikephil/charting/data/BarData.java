/*
 * Stand-in for MPAndroidChart's BarData (the chart library is served by no registry here).
 */
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    /** Width of a bar in x units. */
    public static final float BAR_WIDTH = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }
}
