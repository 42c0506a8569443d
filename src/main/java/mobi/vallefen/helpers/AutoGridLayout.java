/*
 * A GridLayout whose column count follows its measured width. When a column width is set, it fits
 * as many whole columns as the padded width allows; otherwise it falls back to the columnCount
 * attribute. The count is recalculated on every measure pass.
 */
package mobi.vallefen.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import mobi.vallefen.R;

public class AutoGridLayout extends GridLayout {
    /**
     * Width of one column in pixels; 0 turns off width-based fitting.
     */
    private int columnWidth;
    /**
     * Fallback column count taken from android:columnCount; it is 10 when the attribute is absent.
     */
    private int defaultColumnCount;
    public AutoGridLayout(Context context) {
        super(context);
        init(null, 0);
    }
    public AutoGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }
    public AutoGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the first entry of the AutoGridLayout styleable as the column width in pixels (0 if
     * unset), then reads android:columnCount. The layout starts with one column until the first
     * measure.
     */
    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AutoGridLayout, 0, defStyle);
        try {
            columnWidth = a.getDimensionPixelSize(0, 0);
            int[] attributes = new int[] {android.R.attr.columnCount};
            a = getContext().obtainStyledAttributes(
                            attrs, attributes, 0, defStyle);
            defaultColumnCount = a.getInt(0, 10);
        } finally {
            a.recycle();
        }
        setColumnCount(1);
    }


    /**
     * The column count is set after super.onMeasure has already measured with the previous count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // retrieve the max size from the constraints
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: width 1080 with 16 px padding on each side and columnWidth 200 gives (1080 -
        // 32) / 200 = 5 columns by integer division. A column wider than the available space still
        // yields 1. A zero width, as with an unspecified measure spec, uses the default count.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (columnWidth > 0 && width > 0) {
            setColumnCount(Math.max(1, (width - getPaddingRight() - getPaddingLeft()) / columnWidth));
        }else{
            setColumnCount(defaultColumnCount);
        }
    }

    /**
     * Does not trigger a relayout itself; the new value is used at the next onMeasure.
     */
    public void setColumnWidth(int px){
        this.columnWidth = px;
    }
}
