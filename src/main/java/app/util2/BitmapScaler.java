/*
 * Resizes a bitmap to a requested size by repeated bilinear createScaledBitmap passes. It starts
 * from a power-of-two multiple of the target and halves the multiple until the target itself is
 * produced, recycling intermediate bitmaps but never the caller's source.
 */
package app.util2;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Doubles the factor while half the source still covers the target on both axes. For example,
     * a 400x200 source with a 200x100 target gives 2, since the next check compares 100 against
     * 200. Returns 1 when the source already fits.
     */
    private static int computeSampleSize(Bitmap source, int width, int height) {

        int inSampleSize = 1;
        int outWidth = source.getWidth();
        int outHeight = source.getHeight();
        if (outWidth > width || outHeight > height) {
            int halfWidth = outWidth / 2;
            int halfHeight = outHeight / 2;
            while (halfWidth / inSampleSize >= width && halfHeight / inSampleSize >= height) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap source, int width, int height, boolean keepAspectRatio) {
        return scaleBitmapInto(source, null, width, height, keepAspectRatio);
    }

    public static Bitmap scaleBitmapInto(Bitmap source, Bitmap dest, int width, int height, boolean keepAspectRatio) {

        Bitmap result = source;

        if (result.getWidth() == width && result.getHeight() == height) {
            return result;
        }

        // Grows one target side so the result covers the requested box. For example, 400x200 into
        // 100x100 gives scales 0.25 and 0.5, so width becomes 200 and the result is 200x100.
        if (keepAspectRatio) {
            float scaleWidth = ((float) width) / result.getWidth();
            float scaleHeight = ((float) height) / result.getHeight();
            if (scaleWidth > scaleHeight) {
                height = (int) (scaleWidth * result.getHeight());
            } else {
                width = (int) (scaleHeight * result.getWidth());
            }
        }

        double multiplier = BitmapScaler.computeSampleSize(result, width, height);
        Bitmap previous = null;
        while (multiplier >= 1.0) {

            previous = result;
            result = Bitmap.createScaledBitmap(previous,
                    width * (int) multiplier,
                    (int) multiplier * height,
                    true);

            if (previous != source) {
                previous.recycle();
            }

            multiplier /= 2.0;
        }

        return result;
    }
}
