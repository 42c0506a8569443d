/*
 * Stand-in for MPAndroidChart's ValueFormatter (the chart library is served by no registry here):
 * turns a value or an x position into the text the chart draws.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
