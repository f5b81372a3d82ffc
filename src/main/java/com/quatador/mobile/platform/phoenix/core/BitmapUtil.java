/*
 * Decodes, downsamples and reshapes images for display. loadBitmapFromUri opens a content URI and
 * passes the stream to decodeSampledBitmap. That method buffers the bytes and reads the image
 * dimensions first. Only when isOversized flags the byte count or the size does it subsample
 * toward 192 pixels through calculateInSampleSize. The other helpers turn a drawable into a
 * bitmap, centre-crop a bitmap to a square, mask a bitmap to a circle, or wrap one in a circular
 * RoundedBitmapDrawable. One lazily created instance is reached through getInstance, and the class
 * keeps no other state.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class BitmapUtil {

    /**
     * Set on the first getInstance call and kept in this static field from then on; it is the
     * class's only field.
     */
    private static BitmapUtil instance = null;
    private BitmapUtil() {}

    /**
     * Rechecks the field while holding the class lock, so two threads that both saw null in
     * getInstance do not each construct an instance.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new BitmapUtil();
        }
    }

    public static BitmapUtil getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    // Reads the whole stream into a byte array.
    private static byte[] readStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read;
        // Copies in 1024-byte chunks until read returns -1; the stream is left at its end and is
        // not closed here.
        byte[] buffer = new byte[1024];
        while ((read = in.read(buffer)) != -1) {
            bos.write(buffer, 0,read);
        }
        return bos.toByteArray();
    }

    /**
     * Doubles the sample size while half of each original dimension, divided by it, still reaches
     * the target. Example: 1000x800 against 192x192 gives halves of 500 and 400; size 2 passes
     * (250, 200), size 4 fails (125, 100), so the result is 4 and the image decodes to 250x200.
     */
    int calculateInSampleSize(BitmapFactory.Options options, int displayWidth, int displayHeight) {
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits in both dimensions keeps a sample size of 1, which means full
        // resolution.
        if (originalHeight > displayHeight || originalWidth > displayWidth) {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= displayHeight
                    && (halfWidth / inSampleSize) >= displayWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Centre-crops the largest square from the input and scales it to preferredSize on each side.
     * Example: a 300x200 input gives a side of 200 and xPos 50, so the source rect is
     * (50,0,250,200).
     */
    Bitmap cropToSquare(Bitmap prescaled, int preferredSize) {
        Bitmap bitmapOriginImage = Bitmap.createBitmap(preferredSize, preferredSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOriginImage);
        // A null input returns null, and the square allocated above is dropped.
        if (prescaled != null) {
            int destinationWidth = Math.min(prescaled.getWidth(), prescaled.getHeight());
            int xPos = (prescaled.getWidth() - destinationWidth) / 2;
            int yPos = (prescaled.getHeight() - destinationWidth) / 2;
            Rect src = new Rect(xPos, yPos, xPos + destinationWidth, yPos + destinationWidth);
            Rect dest = new Rect(0, 0, preferredSize, preferredSize);
            canvas.drawBitmap(prescaled, src, dest, new Paint());
        } else {
            return null;
        }
        return bitmapOriginImage;
    }

    /**
     * A BitmapDrawable hands back the bitmap it holds; any other drawable is rendered onto a new
     * ARGB bitmap at its intrinsic size.
     */
    Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Create a Bitmap and use Canvas draw
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Bitmap.createBitmap rejects a width or height of zero or less, which is what a drawable
        // with no intrinsic size reports.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the resolver gives no stream or decoding throws. An exception from opening
     * the URI or from close still reaches the caller.
     */
    Bitmap loadBitmapFromUri(Context context, Uri uri) throws IOException {
        Bitmap bitmap = null;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in != null) {
            try {
                bitmap = decodeSampledBitmap(in);
            } catch (IOException ioe) {
                // A decode failure is logged and turned into a null result instead of being
                // rethrown.
                Log.e("BitmapUtil", "Cannot find image file. " + ioe.getMessage());
            } finally {
                // Closed in finally, so the stream is released whether decoding succeeds or not.
                in.close();
            }
        }
        return bitmap;
    }
    /**
     * Buffering the whole stream in memory lets the same bytes be decoded twice: once for bounds
     * and once for pixels.
     */
    Bitmap decodeSampledBitmap(InputStream inputStream) throws IOException {
        byte[] bytesArray = readStreamToBytes(inputStream);
        final int byteSize = bytesArray.length;
        try (ByteArrayInputStream copiedInputStream = new ByteArrayInputStream(bytesArray)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag set, the first decode reads only outWidth and outHeight into options
            // and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(copiedInputStream, null, options);
            // Reset the copied inputStream before decode it again.
            copiedInputStream.reset();

            // Oversized images are subsampled toward 192x192. All others take the plain decode
            // below at full size.
            if (isOversized(byteSize, options.outWidth, options.outHeight)) {
                options.inSampleSize = calculateInSampleSize(options,
                        192, 192);
                options.inJustDecodeBounds = false;
                // inJustDecodeBounds must be cleared first, or this call would again return only
                // dimensions.
                return BitmapFactory.decodeStream(copiedInputStream, null, options);
            }

            // The options are not passed here, so default decoding applies at full resolution.
            return BitmapFactory.decodeStream(copiedInputStream);
        }
    }

    /**
     * Flags an image that is over 3,000,000 bytes or has a side outside 16..383 pixels. Example:
     * 400x300 is flagged because 400 > 383, while 200x200 at 50,000 bytes is not.
     */
    boolean isOversized(int byteSize, int width, int height) {
        if (byteSize > 3000000) {
            return true;
        }
        // Images that are too small also count, so a 10x10 image goes through the subsampling path
        // and keeps a sample size of 1.
        if (width < 16 ||
                width > 383 ||
                height < 16 ||
                height > 383 ) {
            return true;
        }
        return false;
    }

    /**
     * Masks the input to a circle on a transparent ARGB bitmap of the same size. The circle's
     * radius is half the width, centred in the image. Example: for a 100x60 input the circle has
     * centre (50,30) and radius 50, so it is cut off at the top and bottom.
     */
    Bitmap toCircularBitmap(Bitmap inputBitmap) {
        Bitmap output = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(inputBitmap.getWidth() / 2, inputBitmap.getHeight() / 2,
                inputBitmap.getWidth() / 2, paint);

        // Keep only the part of the source bitmap that falls inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The same rect is used as source and destination, so pixels are copied unscaled and only
        // those over the white circle survive.
        canvas.drawBitmap(inputBitmap, rect, rect, paint);
        return output;
    }

    /**
     * Returns null when either argument is null. Otherwise it wraps the bitmap in a drawable that
     * draws it circular.
     */
    RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawableRounded = null;
        if (context != null && bitmap != null) {
            drawableRounded = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawableRounded.setCircular(true);
        }
        return drawableRounded;
    }
}
