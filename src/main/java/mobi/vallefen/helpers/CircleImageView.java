/*
 * Replaces the ImageView's own drawing with a bitmap shader. toBitmap supplies a bitmap, and
 * onDraw scales it so its shorter side equals the circle's diameter, centres it on the content
 * area and fills a circle with it. Drawables that are not bitmaps are rendered into one reused
 * off-screen bitmap on every draw.
 */
package mobi.vallefen.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its image as a circle: the image is centre-cropped into the largest circle
 * that fits the view within its padding. The background is drawn as usual.
 */
public class CircleImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Reused between draws and recreated only when the wanted size changes.
     */
    private Bitmap drawingBitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable or no room inside the padding, nothing is drawn.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        float diameter = Math.min(width, height);
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Example: a 100 x 100 content area and a 400 x 200 bitmap give scale 100 / 200 = 0.5, so
        // 200 x 100, centred on the circle; the circle crops 50 px on the left and right.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);

        // A new shader each draw, since the bitmap can change. CLAMP only matters at the edges,
        // because the scaled image always covers the circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, diameter / 2f, paint);
    }

    /**
     * A bitmap drawable gives its own bitmap. Any other drawable (vector, colour, Glide's
     * transitions) is drawn anew each time into a reused bitmap, at its own size or else at the
     * view's.
     */
    private Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A colour drawable reports no intrinsic size (-1), so it takes the view's size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        if (drawingBitmap == null || drawingBitmap.getWidth() != w || drawingBitmap.getHeight() != h) {
            drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Clears the previous frame, or transparent parts would show the old picture.
        drawingBitmap.eraseColor(Color.TRANSPARENT);
        // The drawable's bounds are borrowed for this drawing and put back afterwards, so its
        // layout bounds are unchanged.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(drawingBitmap));
        drawable.setBounds(bounds);
        return drawingBitmap;
    }
}
