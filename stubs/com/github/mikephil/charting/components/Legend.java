/*
 * Stand-in for MPAndroidChart's Legend (the chart library is served by no registry here): the data
 * set labels with their colours, under the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
