/*
 * Stand-in for MPAndroidChart's XAxis (the chart library is served by no registry here): drawn at
 * the bottom.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
