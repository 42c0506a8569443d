/*
 * Stand-in for MPAndroidChart's chart base (the chart library is served by no registry here): a View
 * that holds its data and draws bars, then lines, scaled to fit, with the x grid, labels, legend
 * and description its settings ask for. No touch gestures: the drag, scale and highlight switches
 * are only kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.model.GradientColor;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    private static final float LABEL_TEXT_DP = 10f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final float[] extraOffsets = new float[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private boolean highlightPerDragEnabled = true;

    // the data's bounds and the content rectangle of the last draw
    private float xMin, xMax, yMin, yMax;
    private final RectF content = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /** Space in dp kept free around the content, besides the padding. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDragEnabled;
    }

    private List<BarDataSet> barSets() {
        List<BarDataSet> sets = new ArrayList<>();
        BarData bars = data instanceof CombinedData ? ((CombinedData) data).getBarData()
                : data instanceof BarData ? (BarData) data : null;
        if (bars != null) sets.addAll(bars.getDataSets());
        return sets;
    }

    private List<LineDataSet> lineSets() {
        List<LineDataSet> sets = new ArrayList<>();
        LineData lines = data instanceof CombinedData ? ((CombinedData) data).getLineData()
                : data instanceof LineData ? (LineData) data : null;
        if (lines != null) sets.addAll(lines.getDataSets());
        return sets;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<BarDataSet> bars = barSets();
        List<LineDataSet> lines = lineSets();
        List<DataSet<? extends Entry>> all = new ArrayList<>(bars);
        all.addAll(lines);

        // data bounds; bars stand on 0 and take half a bar width on each side
        float dataXMin = Float.MAX_VALUE, dataXMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        float valueText = 0f;
        for (DataSet<? extends Entry> set : all) {
            for (Entry e : set.getValues()) {
                dataXMin = Math.min(dataXMin, e.getX());
                dataXMax = Math.max(dataXMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
            if (set.isDrawValuesEnabled()) valueText = Math.max(valueText, dp(set.getValueTextSize()));
        }
        // MPAndroidChart instead draws its no-data text when no data was set.
        if (dataXMin > dataXMax) return; // no entries: nothing to draw
        xMin = dataXMin;
        xMax = dataXMax;
        // Bars pull 0 into the y range and no space is added; MPAndroidChart fits each y axis to
        // the data plus 10% space above and below by default.
        if (!bars.isEmpty()) {
            xMin -= BarData.BAR_WIDTH / 2;
            xMax += BarData.BAR_WIDTH / 2;
            yMin = Math.min(yMin, 0f);
            yMax = Math.max(yMax, 0f);
        }
        if (axisLeft.getAxisMinimum() != null) yMin = axisLeft.getAxisMinimum();
        if (xMax <= xMin) { xMin -= 0.5f; xMax += 0.5f; }
        if (yMax <= yMin) yMax = yMin + 1f;

        float labelText = dp(LABEL_TEXT_DP);
        float bottomText = 0f;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) bottomText += labelText * 1.5f;
        boolean drawLegend = legend.isEnabled() && !all.isEmpty();
        boolean drawDescription = description.isEnabled() && description.getText() != null && !description.getText().isEmpty();
        if (drawLegend || drawDescription) bottomText += labelText * 1.5f;
        content.set(getPaddingLeft() + dp(extraOffsets[0]),
                getPaddingTop() + dp(extraOffsets[1]) + valueText * 1.5f,
                getWidth() - getPaddingRight() - dp(extraOffsets[2]),
                getHeight() - getPaddingBottom() - dp(extraOffsets[3]) - bottomText);
        if (content.width() <= 0 || content.height() <= 0) return;

        drawAxes(canvas, dataXMin, dataXMax, labelText);
        for (BarDataSet set : bars) drawBars(canvas, set);
        for (LineDataSet set : lines) drawLine(canvas, set);

        float textY = getHeight() - getPaddingBottom() - dp(extraOffsets[3]) - labelText * 0.4f;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelText);
        if (drawLegend) {
            float x = content.left;
            for (DataSet<? extends Entry> set : all) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, textY - labelText * 0.8f, x + labelText * 0.8f, textY, paint);
                x += labelText * 1.2f;
                paint.setColor(set.getValueTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                String label = set.getLabel() != null ? set.getLabel() : "";
                canvas.drawText(label, x, textY, paint);
                x += paint.measureText(label) + labelText;
            }
        }
        if (drawDescription) {
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right, textY, paint);
        }
    }

    private void drawAxes(Canvas canvas, float dataXMin, float dataXMax, float labelText) {
        paint.setShader(null);
        paint.setStrokeWidth(dp(1f));
        if (xAxis.isEnabled()) {
            // grid lines and labels at labelCount evenly spaced positions over the entries
            int count = Math.max(1, xAxis.getLabelCount());
            // Positions split the entry range exactly into count steps; MPAndroidChart rounds the
            // step to a readable interval, so its label count is only a guide unless forced.
            float step = count > 1 ? (dataXMax - dataXMin) / (count - 1) : 0f;
            paint.setTextSize(labelText);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                float x = px(dataXMin + i * step);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                }
                if (xAxis.isDrawLabelsEnabled()) {
                    paint.setColor(android.graphics.Color.BLACK);
                    // Labels always go below the content; MPAndroidChart's x axis sits at the top
                    // by default and follows its position setting.
                    canvas.drawText(xAxis.formatValue(dataXMin + i * step), x, content.bottom + labelText * 1.2f, paint);
                }
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(android.graphics.Color.GRAY);
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            }
        }
        // Only the left axis is drawn, with grid lines but no value labels; axisRight is never
        // drawn, whereas MPAndroidChart draws both y axes with labels by default.
        if (axisLeft.isEnabled()) {
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(axisLeft.getGridColor());
                int count = Math.max(2, axisLeft.getLabelCount());
                for (int i = 0; i < count; i++) {
                    float y = content.bottom - content.height() * i / (count - 1);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
            if (axisLeft.isDrawAxisLineEnabled()) {
                paint.setColor(android.graphics.Color.GRAY);
                canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            }
        }
    }

    private void drawBars(Canvas canvas, BarDataSet set) {
        float base = py(Math.max(yMin, Math.min(0f, yMax)));
        GradientColor gradient = set.getGradientColor();
        for (Entry e : set.getValues()) {
            RectF bar = new RectF(px(e.getX() - BarData.BAR_WIDTH / 2), Math.min(base, py(e.getY())),
                    px(e.getX() + BarData.BAR_WIDTH / 2), Math.max(base, py(e.getY())));
            paint.setStyle(Paint.Style.FILL);
            if (gradient != null) {
                paint.setShader(new LinearGradient(0, bar.bottom, 0, bar.top,
                        gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(set.getColor());
            }
            canvas.drawRect(bar, paint);
            paint.setShader(null);
            if (set.isDrawValuesEnabled()) drawValue(canvas, set, e, bar.centerX(), bar.top - dp(3f));
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) return;
        Path path = new Path();
        for (int i = 0; i < values.size(); i++) {
            float x = px(values.get(i).getX()), y = py(values.get(i).getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // control points along the neighbours' direction, scaled by the intensity
                Entry before = values.get(Math.max(0, i - 2)), prev = values.get(i - 1);
                Entry next = values.get(Math.min(values.size() - 1, i + 1));
                float k = set.getCubicIntensity();
                path.cubicTo(px(prev.getX()) + (x - px(before.getX())) * k, py(prev.getY()) + (y - py(before.getY())) * k,
                        x - (px(next.getX()) - px(prev.getX())) * k, y - (py(next.getY()) - py(prev.getY())) * k, x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        float firstX = px(values.get(0).getX()), lastX = px(values.get(values.size() - 1).getX());
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            // Always fills down to the content bottom; MPAndroidChart's default fill formatter
            // fills to zero when a set's values cross zero.
            fill.lineTo(lastX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            if (set.getFillDrawable() != null) {
                canvas.save();
                canvas.clipPath(fill);
                set.getFillDrawable().setBounds((int) firstX, (int) content.top, (int) lastX, (int) content.bottom);
                set.getFillDrawable().draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : values) {
            float x = px(e.getX()), y = py(e.getY());
            float top = y;
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                if (set.getCircleHoleRadius() > 0 && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
                }
                top -= dp(set.getCircleRadius());
            }
            if (set.isDrawValuesEnabled()) drawValue(canvas, set, e, x, top - dp(3f));
        }
    }

    private void drawValue(Canvas canvas, DataSet<? extends Entry> set, Entry e, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(dp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(set.formatValue(e.getY()), x, y, paint);
    }
}
