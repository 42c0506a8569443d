/*
 * Stand-in for PhotoView (the library is served by no registry here): an ImageView, usable in
 * layouts, that shows its image fitted and zooms in on a double tap around the tapped point, and
 * back out on the next one.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float ZOOM = 3f;

    private final GestureDetector gestures;
    private float scale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only toggles between 1 and 3; PhotoView's double tap steps through a medium
                // scale of 1.75 before its maximum of 3.
                zoom(scale > 1f ? 1f : ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** The current zoom, 1 when the image is just fitted. */
    public float getScale() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No pinch zoom or dragging here, unlike PhotoView, which also pans a zoomed image.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom(1f, 0, 0);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
        return changed;
    }

    /** Fits the image in the view, then scales it by the given factor around (px, py). */
    private void zoom(float factor, float px, float py) {
        scale = factor;
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postScale(factor, factor, px, py);
        setImageMatrix(m);
    }
}
