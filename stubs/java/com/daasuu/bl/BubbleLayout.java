// Stand-in for the BubbleLayout widget library (com.daasuu.bl), which no registry serves: a
// FrameLayout whose background is a rounded bubble with an arrow on one side. Called members only.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float arrowHeight;
    private final float cornerRadius;
    private ArrowDirection arrowDirection = ArrowDirection.LEFT;
    private float arrowPosition;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, whose view reads its arrow size, corner radius, bubble colour, stroke
     * and direction from the layout's XML attributes, this stub only passes attrs to FrameLayout
     * and fixes an 8 dp arrow, 6 dp corners, a white bubble and a left arrow.
     */
    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arrowHeight = 8 * density;
        cornerRadius = 6 * density;
        paint.setColor(0xFFFFFFFF);
        setWillNotDraw(false);
    }

    public BubbleLayout setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    public BubbleLayout setArrowDirection(ArrowDirection direction) {
        arrowDirection = direction;
        int pad = (int) arrowHeight;
        setPadding(direction == ArrowDirection.LEFT ? pad : 0, direction == ArrowDirection.TOP ? pad : 0,
                direction == ArrowDirection.RIGHT ? pad : 0, direction == ArrowDirection.BOTTOM ? pad : 0);
        invalidate();
        return this;
    }

    public BubbleLayout setArrowPosition(float position) {
        arrowPosition = position;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        RectF body = new RectF(arrowDirection == ArrowDirection.LEFT ? arrowHeight : 0,
                arrowDirection == ArrowDirection.TOP ? arrowHeight : 0,
                w - (arrowDirection == ArrowDirection.RIGHT ? arrowHeight : 0),
                h - (arrowDirection == ArrowDirection.BOTTOM ? arrowHeight : 0));
        canvas.drawRoundRect(body, cornerRadius, cornerRadius, paint);
        Path arrow = new Path();
        switch (arrowDirection) {
            case TOP:
                arrow.moveTo(arrowPosition, 0);
                arrow.lineTo(arrowPosition - arrowHeight, arrowHeight);
                arrow.lineTo(arrowPosition + arrowHeight, arrowHeight);
                break;
            case BOTTOM:
                arrow.moveTo(arrowPosition, h);
                arrow.lineTo(arrowPosition - arrowHeight, h - arrowHeight);
                arrow.lineTo(arrowPosition + arrowHeight, h - arrowHeight);
                break;
            case RIGHT:
                arrow.moveTo(w, arrowPosition);
                arrow.lineTo(w - arrowHeight, arrowPosition - arrowHeight);
                arrow.lineTo(w - arrowHeight, arrowPosition + arrowHeight);
                break;
            default:
                arrow.moveTo(0, arrowPosition);
                arrow.lineTo(arrowHeight, arrowPosition - arrowHeight);
                arrow.lineTo(arrowHeight, arrowPosition + arrowHeight);
                break;
        }
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
