/*
 * Stand-in for MPAndroidChart's BarDataSet (the chart library is served by no registry here).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private GradientColor gradientColor;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setGradientColor(int startColor, int endColor) {
        gradientColor = new GradientColor(startColor, endColor);
    }

    /** Null when the bars take the plain colour. */
    public GradientColor getGradientColor() {
        return gradientColor;
    }
}
