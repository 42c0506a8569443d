/*
 * Stand-in for MPAndroidChart's LineData (the chart library is served by no registry here).
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
