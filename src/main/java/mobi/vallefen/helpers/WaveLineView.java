/*
 * A custom view that draws a fixed sine wave as a stroked line over a filled band of the same
 * grey. Both paths are built once in init, and onDraw only paints them, fill first, so the stroke
 * stays on top.
 */
package mobi.vallefen.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import mobi.vallefen.R;

public class WaveLineView extends View {

    private Paint wavePaint;
    private Path wavePath;
    private Paint fillPaint;
    private Path fillPath;
    private Context context;

    public WaveLineView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WaveLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Needs context already set, which each constructor does before calling it.
     */
    private void init() {
        wavePaint = new Paint();
        wavePaint.setColor(context.getColor(R.color.grey_900));
        wavePaint.setStrokeWidth(5f);
        wavePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(context.getColor(R.color.grey_900));
        fillPaint.setStyle(Paint.Style.FILL);

        wavePath = new Path();
        fillPath = new Path();
        // 9000 points with a period of 1800 give five full waves, and y = 100 + 100·sin(...)
        // ranges from 0 to 200; for example x = 450 gives 200. The sizes are fixed pixels and do
        // not scale with the view.
        for (float x = 0; x < 9000; x++) {
            float y = (float) (100 * Math.sin(2 * Math.PI * x / 1800));
            if (x == 0) {
                wavePath.moveTo(x, 100 + y);
                // The fill starts at y = 400 on the left edge, follows the wave, then drops back
                // to y = 400 at x = 8999 before closing.
                fillPath.moveTo(x, 400);
                fillPath.lineTo(x, 100 + y);
            } else {
                wavePath.lineTo(x, 100 + y);
                fillPath.lineTo(x, 100 + y);
            }
        }
        fillPath.lineTo(8999, 400);
        fillPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(wavePath, wavePaint);
    }
}
