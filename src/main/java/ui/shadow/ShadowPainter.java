/*
 * Paints the parts of a soft drop shadow on a Canvas: corners as arcs shaded by a radial gradient
 * and sides as rectangles shaded by a linear gradient. Both gradients fade through three colors
 * made from one base color at alpha 68, 20 and 0. The gradient arrays are static, shared by every
 * instance and rewritten on each draw call, and both draw methods modify the RectF they receive.
 */
package ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {

    private final Path path = new Path();
    private final Paint clearPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint cornerPaint;
    private final Paint edgePaint;
    /**
     * These hold full ARGB colors, not alpha values: the base color with alpha 68, 20 and 0 out of
     * 255.
     */
    private int startAlpha;
    private int midAlpha;
    private int endAlpha;

    // -- Shared gradient color/stop arrays, refilled before each gradient is built --
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = new float[]{0, .5f, 1.f};

    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[]{0, 0, .5f, 1.f};

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int baseColor) {
        super();
        // shadowPaint is created by its field initializer before this body runs, so setBaseColor
        // can already set its color.
        setBaseColor(baseColor);

        clearPaint.setColor(Color.TRANSPARENT);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);

        edgePaint = new Paint(cornerPaint);
    }

    /**
     * Draws a filled arc shaded by a radial gradient. For a non-negative sweep the
     * wedge itself is cleared and clipped out, and the bounds grow by the offset first.
     */
    public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds,
                           int offset, float startAngle, float sweepAngle) {
        // A negative sweep reverses the gradient colors and leaves the bounds and wedge path
        // untouched.
        final boolean flip = sweepAngle < 0;
        final Path path = this.path;

        if (flip) {
            radialColors[0] = 0;
            radialColors[1] = endAlpha;
            radialColors[2] = midAlpha;
            radialColors[3] = startAlpha;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            // The wedge path uses the original bounds, so only the ring outside it, up to offset
            // wider, receives shadow.
            bounds.inset(-offset, -offset);
            radialColors[0] = 0;
            radialColors[1] = startAlpha;
            radialColors[2] = midAlpha;
            radialColors[3] = endAlpha;
        }

        final float radius = bounds.width() / 2.f;
        if (radius <= 0.f) {
            return;
        }

        // With original width 20 and offset 10, the grown width 40 gives radius 20, cl0 0.5 and
        // stops 0, 0.5, 0.75, 1, so it is transparent up to the original edge.
        final float cl0 = 1.0f - offset / radius;
        radialStops[1] = cl0;
        radialStops[2] = cl0 + (1.0f - cl0) / 2.0f;

        final RadialGradient mGradient = new RadialGradient(
                bounds.centerX(),
                bounds.centerY(),
                radius,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP
        );
        cornerPaint.setShader(mGradient);

        canvas.save();
        canvas.concat(matrix);
        // Scaling y by height over width stretches the circular gradient to the bounds' aspect
        // ratio; save and restore keep this and the clip from reaching later draws.
        canvas.scale(1.0f, bounds.height() / bounds.width());
        if (!flip) {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clearPaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
        canvas.restore();
    }

    /**
     * Draws a rectangle edge shaded by a vertical linear gradient.
     */
    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int offset) {
        // Moves the top up by offset and keeps the bottom: top 0, bottom 10 and offset 4 give top
        // -4 and bottom 10.
        bounds.bottom += offset;
        bounds.offset(0, -offset);

        // The gradient runs from transparent at the top to startAlpha at the bottom, so the shadow
        // is darkest along the bottom side.
        linearColors[0] = endAlpha;
        linearColors[1] = midAlpha;
        linearColors[2] = startAlpha;
        final LinearGradient mGradient = new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.left,
                bounds.bottom,
                linearColors,
                linearStops,
                Shader.TileMode.CLAMP
        );
        edgePaint.setShader(mGradient);

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

    public Paint getShadowPaint() {
        return shadowPaint;
    }

    /**
     * The new colors affect only gradients built by later draw calls.
     */
    public void setBaseColor(int baseColor) {
        startAlpha = ColorUtils.setAlphaComponent(baseColor, 68);
        midAlpha = ColorUtils.setAlphaComponent(baseColor, 20);
        endAlpha = ColorUtils.setAlphaComponent(baseColor, 0);
        shadowPaint.setColor(startAlpha);
    }
}
