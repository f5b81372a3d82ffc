/*
 * A mutable holder for a gradient: its color stops, its scale, skew and rotation values, its
 * bounding box, a font family, and an optional prepared Matrix and Shader.
 */
package app.text;

import android.graphics.Matrix;
import android.graphics.Shader;

import java.util.ArrayList;

public class GradientStyle {
    /**
     * One stop of the gradient: an int color placed at a float offset.
     */
    public static class ColorStop {
        public ColorStop(int color, float offset) {
            this.color = color;
            this.offset = offset;
        }
        public int color;
        public float offset;
    }

    public String label = null;
    public boolean enabled = false;

    public float scaleX, scaleY;
    public float skewX, skewY;
    public float rotation;
    public float left, top, right, bottom;
    public String fontFamily;

    public Matrix matrix;
    public Shader shader;
    /**
     * Starts out empty, not null, so callers can add stops directly.
     */
    public ArrayList<ColorStop> colorStops = new ArrayList<ColorStop>();

    /**
     * Sets all four edges in one call.
     */
    public void setBounds (float left, float top, float right, float bottom) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }
}
