/*
 * Stand-in for MPAndroidChart's YAxis (the chart library is served by no registry here); the data
 * is scaled on the left one.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
