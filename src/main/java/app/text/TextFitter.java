package app.text;

import android.graphics.Paint;

public class TextFitter {

    // shrinks the text size in half-point steps until the text fits the width
    public static float fitTextSize(float width, float textSize, String text)
    {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        // Text that already fits returns textSize unchanged. Otherwise 12 becomes 11.5, then 11.
        while (paint.measureText(text) > width) {
            textSize -= 0.5f;
            paint.setTextSize(textSize);
        }
        return textSize;
    }

}
