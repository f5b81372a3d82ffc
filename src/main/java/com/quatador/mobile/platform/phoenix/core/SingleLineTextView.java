package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that switches to its minimum text size once its text gets ellipsized.
 */

public class SingleLineTextView extends AppCompatTextView {

    private boolean sizeAdjusted = false;

    /**
     * the minimum text size read from the styled attributes
     */
    private float minTextSize = 0;

    public SingleLineTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * A styled minimum overrides a smaller starting text size. Without the attribute the minimum
     * stays 0 and the size is left alone.
     */
    void init(AttributeSet attrs, int defStyle) {
        setSingleLine();
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, StyleableResourceIds.singleLineStyleable, defStyle, 0);
        minTextSize = a.getDimension(StyleableResourceIds.minTextSizeAttr, minTextSize);
        float currentSize = getTextSize();
        if (currentSize < minTextSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
        a.recycle();
    }

    /**
     * The flag is set even when the minimum is 0. Shrinking happens at most once, and later text
     * changes never restore the original size.
     */
    void applyMinTextSize() {
        if (minTextSize != 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
        sizeAdjusted = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!sizeAdjusted) {
            Layout layout = getLayout();
            if (layout != null) {
                // there is just one line
                int ellipsisCount = layout.getEllipsisCount(0);
                if (ellipsisCount > 0) {
                    // too long, apply the min text size if we know it
                    applyMinTextSize();
                }
            }
        }
    }
}
