/*
 * Wraps Glide's StandardGifDecoder. read parses the stream and copies the image size, and then
 * getFrameCount, getDelay, advance and getFrame walk the frames through the same decoder. Colour
 * mode and foreground colour are read only by getFrame, which in LUMINANCE mode turns each decoded
 * frame into a new single-colour bitmap.
 */
package com.yahoo.mobile.client.share.animatedview;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Decodes the frames of a GIF for AnimatedView. In LUMINANCE mode each frame is redrawn in the
 * foreground colour, with every pixel's brightness as its opacity.
 */
public class GifDecoder {

    public enum ColorMode {
        NORMAL,
        LUMINANCE
    }

    public int width;
    public int height;
    private ColorMode colorMode = ColorMode.NORMAL;
    private int foregroundColor = Color.WHITE;

    /**
     * Every request allocates a new bitmap or array and every release does nothing, so nothing is
     * pooled.
     */
    private final StandardGifDecoder decoder = new StandardGifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int w, int h, Bitmap.Config config) {
            return Bitmap.createBitmap(w, h, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    });

    public void setColorMode(ColorMode mode) {
        colorMode = mode;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    /**
     * Reads the whole stream; a stream that is missing or no GIF leaves width and height at 0.
     */
    public int read(InputStream is, int contentLength) {
        // A null stream reports Glide's open-error status without reaching the decoder.
        if (is == null) {
            return com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OPEN_ERROR;
        }
        int status = decoder.read(is, contentLength);
        // Size is copied only on STATUS_OK, and any other status leaves width and height as they
        // were.
        if (status == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK) {
            width = decoder.getWidth();
            height = decoder.getHeight();
        }
        return status;
    }

    public void advance() {
        decoder.advance();
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    public int getCurrentFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    public int getDelay(int n) {
        return decoder.getDelay(n);
    }

    public Bitmap getFrame() {
        Bitmap frame = decoder.getNextFrame();
        if (frame == null || colorMode != ColorMode.LUMINANCE) {
            return frame;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        // The foreground's own alpha is dropped because each pixel's alpha is computed below.
        int rgb = foregroundColor & 0x00ffffff;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The integer weights sum to 1000, so white gives 255 and pure red gives 255*299/1000
            // = 76.
            int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // The source alpha scales the brightness, so red at alpha 128 gives 76*128/255 = 38
            // and a transparent pixel gives 0.
            int alpha = luminance * Color.alpha(p) / 255;
            pixels[i] = (alpha << 24) | rgb;
        }
        // The result is a fresh ARGB_8888 bitmap, and the decoder's frame is left unchanged.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
