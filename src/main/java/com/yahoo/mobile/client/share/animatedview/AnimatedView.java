/*
 * Shows a static bitmap and plays or scrubs an animated GIF that a GifDecoder reads on a shared
 * background executor. The source setters store the first-frame bitmap scaled to the measured size
 * and call resetState, which clears state and starts a decode from a stream, file path or raw
 * resource. The worker writes playState and loadState, and drawFrame reads them to choose between
 * the static bitmap, a gradient placeholder, a live decoder frame timed by frame delays, or a
 * cached frame picked by setProgress. Scaled bitmaps are cached in a static map keyed by path and
 * measured size, and copies of scrubbed frames are kept in frameCache.
 */
package com.yahoo.mobile.client.share.animatedview;

import app.logging.AppLogger;
import app.util2.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnimatedView extends View {
    /**
     * scaledBitmapCache is static and shared by every instance; frameCache belongs to each view.
     */
    private static final Map<String, SparseArray<Bitmap>> scaledBitmapCache =
            new HashMap<>();
    private final SparseArray<Bitmap> frameCache =
            new SparseArray<>();

    /**
     * Replaced on every startDecoding; the worker compares its own decoder with this field to
     * discard results from a superseded decode.
     */
    private GifDecoder decoder;
    private Bitmap bitmap;
    /**
     * Unscaled source kept so that onMeasure can rescale it; the bitmap field holds the scaled
     * copy.
     */
    private Bitmap originalBitmap;
    private InputStream inputStream;
    /**
     * elapsedRealtime in milliseconds when the shown frame began, compared against that frame's
     * delay in drawFrame.
     */
    private long lastFrameTime;
    private int resourceId;
    private int alpha = 255;
    private int fillColor = Color.argb(255, 255, 0, 0);
    private int foregroundColor = Color.WHITE;
    private int bitmapWidth;
    private int bitmapHeight;
    private Matrix matrix = new Matrix();
    private Paint bitmapPaint = null;
    private Paint backgroundPaint = null;
    private Paint fillPaint = null;
    private Rect destRect = null;
    private Rect srcRect = null;
    private String filePath;
    /**
     * Frame index relative to frameOffset; the decoder's absolute index is (currentFrame +
     * frameOffset) % frameCount.
     */
    private int currentFrame;
    /**
     * Decoder index captured by play and pause. With 10 frames and the decoder at 7, offset
     * becomes 7, so currentFrame 0 maps to 7 and currentFrame 5 maps to (5+7)%10 = 2.
     */
    private int frameOffset;
    private boolean renderLuminance = false;
    private boolean needsReposition = false;
    // 0 = not decoded yet, 1 = decoded without a size, 2 = decoded
    public int loadState = 0;
    // 0 = idle, 1 = decoding, 2 = decoding finished
    public int playState = 0;
    private int lastWidth = -1;
    private int lastHeight = -1;
    protected int viewWidth = -1;
    protected int viewHeight = -1;
    private boolean showBounds = false;
    /**
     * True while animating; when false, setProgress chooses the frame and drawFrame serves it from
     * frameCache.
     */
    private boolean playing1 = false;
    private Paint tintPaint = new Paint();
    private Paint boundsPaint = new Paint();
    private Point offset = new Point();
    /**
     * Posted with a frame delay so that the view redraws when the next frame is due.
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Shared by all views; each startDecoding submits one decode task to it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public AnimatedView(Context context) {
        super(context);
    }

    /**
     * Removes only the entry for the current measured size; cacheKey may first give a blank
     * filePath a random value.
     */
    private void removeCachedBitmaps() {
        scaledBitmapCache.remove(cacheKey(getMeasuredWidth(), getMeasuredHeight()));
    }

    private void startDecoding() {
        releaseDecoder();

        currentFrame = 0;
        frameOffset = 0;
        decoder = new GifDecoder();
        if (renderLuminance) {
            decoder.setColorMode(GifDecoder.ColorMode.LUMINANCE);
        }
        decoder.setForegroundColor(foregroundColor);
        playState = 1;
        // Captured in a final local so that the worker can later check whether its decoder is
        // still the current one.
        final GifDecoder gifDecoder = decoder;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the whole stream and advances to the first frame before reporting the
                // result.
                gifDecoder.read(getInputStream(), -1);
                gifDecoder.advance();
                // A newer startDecoding or releaseDecoder has replaced the decoder, so this result
                // is dropped and the states are left to the newer task.
                if (gifDecoder != decoder) {
                    return;
                }
                // Zero dimensions count as decoded without a size, so drawFrame keeps showing the
                // static bitmap or the placeholder.
                if (gifDecoder.width == 0 || gifDecoder.height == 0) {
                    loadState = 1;
                } else {
                    loadState = 2;
                }
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
                lastFrameTime = SystemClock.elapsedRealtime();
                playState = 2;
            }
        });
    }

    /**
     * The decoder only moves forward, so stepping back just lowers the index and the frame comes
     * from frameCache. At index 0 it wraps to the last frame only if that frame is already cached;
     * otherwise it stays at 0.
     */
    private void previousFrame() {
        if (decoder != null && decoder.getFrameCount() != 0) {
            if (currentFrame == 0) {
                if (frameCache.get(decoder.getFrameCount() - 1) != null) {
                    currentFrame = decoder.getFrameCount() - 1;
                }
            } else {
                currentFrame--;
            }
        }
    }

    /**
     * Advances the decoder only when it sits at the frame being left, so a decoder already ahead
     * after scrubbing back is not pushed further. With 4 frames, offset 1 and currentFrame 2, the
     * absolute index is 3; if the decoder is at 3 it advances to 0, and currentFrame becomes 3.
     */
    private void nextFrame() {
        if (decoder != null && decoder.getFrameCount() != 0) {
            if ((currentFrame + frameOffset) % decoder.getFrameCount() == decoder.getCurrentFrameIndex()) {
                decoder.advance();
            }
            currentFrame = (currentFrame + 1) % decoder.getFrameCount();
        }
    }

    /**
     * Resets both states and the frame cache, takes the size from the scaled bitmap, and marks
     * playback as on only when a bitmap exists, before starting a new decode.
     */
    private void resetState() {
        loadState = 0;
        playState = 0;
        frameCache.clear();

        if (bitmap == null) {
            bitmapWidth = 0;
            bitmapHeight = 0;
            playing1 = false;
        } else {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            playing1 = true;
        }
        startDecoding();
    }

    /**
     * Tries an explicit stream first, then the file path, then the raw resource when its id is
     * above 0. A missing file falls through to the resource, and null is returned when no source
     * is set.
     */
    private InputStream getInputStream() {
        if (inputStream != null) {
            return inputStream;
        } else {
            if (filePath != null) {
                try {
                    return new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    if (AppLogger.logLevel <= 3) {
                        e.printStackTrace();
                        AppLogger.debug("AnimatedView", "Error while reading the stream");
                    }
                }
            }
        }
        if (resourceId > 0) {
            return getContext().getResources().openRawResource(resourceId);
        }
        return null;
    }

    /**
     * Scales only downward and to the exact measured size, so the aspect ratio is not kept: a
     * 400x300 frame in a 200x100 view becomes 200x100, but a 150x300 frame is returned unscaled
     * because 200 > 150.
     */
    private Bitmap getScaledBitmap(final Bitmap unscaledBitmap, final int frameKey) {
        Bitmap scaledBitmap = unscaledBitmap;
        if (scaledBitmap == null) {
            return null;
        }
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Only scale down to the view's size; bitmaps smaller than the view are returned as they are.
        if (measuredHeight <= scaledBitmap.getHeight() && measuredWidth <= scaledBitmap.getWidth()) {
            String cacheKey = cacheKey(measuredWidth, measuredHeight);
            if (!scaledBitmapCache.containsKey(cacheKey)) {
                scaledBitmapCache.put(cacheKey, new SparseArray<Bitmap>());
            }
            SparseArray<Bitmap> set = scaledBitmapCache.get(cacheKey);
            // Results are looked up by frameKey; the -1 key used by setBitmap is never stored, so
            // that path rescales on every call.
            if (!Utils.isEmptySparseArray(set)) {
                Bitmap cachedScaled = set.get(frameKey);
                if (cachedScaled != null) {
                    return cachedScaled;
                }
            }
            // Before the first layout the measured size is 0x0, which passes the size check, but
            // no scaling happens and the unscaled bitmap is returned.
            if (measuredWidth > 0 && measuredHeight > 0) {
                scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, measuredWidth, measuredHeight, true);
                if (scaledBitmap != null && frameKey >= 0) {
                    set.put(frameKey, scaledBitmap);
                }
            }
        }
        return scaledBitmap;
    }

    /**
     * A blank filePath is replaced with a random UUID, which gives this view its own key; setGif's
     * equality check later compares against that UUID.
     */
    private String cacheKey(final int width, final int height) {
        if (Utils.isNullOrBlankOrNullText(filePath)) {
            filePath = UUID.randomUUID().toString();
        }
        return buildCacheKey(filePath, width, height);
    }

    /**
     * Returns null for a blank path; otherwise the key has the form "path-WxH", for example
     * "/a.gif-200x100".
     */
    private String buildCacheKey(final String path, final int width, final int height) {
        if (Utils.isNullOrBlankOrNullText(path)) {
            return null;
        }
        return path + "-" + width + "x" + height;
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops this view's entry for its current size from the shared cache when it leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCachedBitmaps();
    }

    @Override protected void onDraw(final Canvas canvas) {
        drawFrame(canvas);
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass rescales from the original, because the -1 frame key means the result
        // is not cached.
        if (originalBitmap != null) {
            // Rescales the original bitmap to the newly measured size.
            setBitmap(originalBitmap);
        }
    }

    /**
     * Stores the content size inside the padding; for example, w 300 with 10 padding on each side
     * gives viewWidth 280. Repositioning is flagged on every call, but the gradient is rebuilt
     * only when the size really changes.
     */
    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        viewWidth = w - paddingLeft - paddingRight;
        viewHeight = h - paddingTop - paddingBottom;

        markNeedsReposition();

        if (w == oldw && h == oldh) {
            return;
        }

        if (w > 0 && h > 0) {
            if (backgroundPaint == null) {
                backgroundPaint = new Paint();
            } else {
                backgroundPaint.reset();
            }
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
            int c1 = Color.argb(255, 16, 16, 16);
            int c2 = Color.argb(255, 64, 64, 64);
            // A diagonal gradient runs from grey 64 at the top-left to grey 16 at the bottom-right
            // of the padded area and serves as the placeholder when there is no frame.
            LinearGradient gradient = new LinearGradient(paddingLeft, paddingTop, w - paddingRight,
                    h - paddingBottom, c2, c1, Shader.TileMode.CLAMP);
            backgroundPaint.setShader(gradient);
        } else {
            // With a zero size there is no background paint, so nothing is drawn behind a missing
            // frame.
            backgroundPaint = null;
        }
    }

    private void drawFrame(final Canvas canvas) {
        // A fully transparent view skips all drawing, including any scheduled redraws.
        if (alpha <= 0) {
            return;
        }
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        if (destRect == null) {
            destRect = new Rect(0, 0, 0, 0);
        }
        if (srcRect == null) {
            srcRect = new Rect(0, 0, 0, 0);
        }
        if (fillPaint == null) {
            fillPaint = new Paint();
        }

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // Drawable area inside the padding, derived from the canvas size.
        int viewWidth1 = canvasWidth - paddingLeft - paddingRight;
        int viewHeight1 = canvasHeight - paddingTop - paddingBottom;

        if (viewWidth1 <= 0 || viewHeight1 <= 0) {
            return;
        }

        boolean postInvalidate = false;
        boolean drawFill = false;
        Bitmap currentFrame = null;

        // No decode has run yet: shows the static bitmap or a fill, and starts decoding here if
        // playback is on.
        if (playState == 0) {
            if (bitmap == null) {
                drawFill = true;
            } else {
                currentFrame = bitmap;
            }
            if (playing1) {
                startDecoding();
            }
        } else if (playState == 1) {
            currentFrame = bitmap;
            postInvalidate = true;
        } else if (playState == 2) {
            if (loadState == 1) {
                if (bitmap == null) {
                    drawFill = true;
                } else {
                    currentFrame = bitmap;
                }
            } else if (loadState == 2) {
                // Playing: draws the decoder's current frame, moves on once that frame's delay has
                // passed since lastFrameTime, and schedules the next redraw after a delay looked
                // up by currentFrame.
                if (playing1) {
                    long currentTime = SystemClock.elapsedRealtime();
                    currentFrame = decoder.getFrame();
                    if (lastFrameTime + decoder.getDelay(decoder.getCurrentFrameIndex()) < currentTime) {
                        lastFrameTime = currentTime;
                        nextFrame();
                    }
                    postDelayed(invalidateTask, decoder.getDelay(this.currentFrame));
                } else {
                    // Paused: serves a cached copy if one exists; otherwise it winds the decoder
                    // to the frame and stores a copy for later scrubbing.
                    if (frameCache.get(this.currentFrame) != null) {
                        currentFrame = frameCache.get(this.currentFrame);
                    } else {
                        // The decoder may be ahead after scrubbing back, and it only steps forward,
                        // so it is wound on (wrapping) until it is at this index.
                        while ((this.currentFrame + frameOffset) % decoder.getFrameCount() != decoder.getCurrentFrameIndex()) {
                            decoder.advance();
                        }
                        currentFrame = decoder.getFrame();
                        frameCache.put(this.currentFrame, Bitmap.createBitmap(currentFrame));
                    }
                }
            } else {
                // loadState 0 after decoding still falls back to the static bitmap.
                currentFrame = bitmap;
            }
        }

        // Without a frame the view size is used, so the aspect ratio below comes out as 1.
        int bitmapWidth1 = viewWidth1;
        int bitmapHeight1 = viewHeight1;

        if (currentFrame != null) {
            bitmapWidth1 = currentFrame.getWidth();
            bitmapHeight1 = currentFrame.getHeight();
        }

        if (needsReposition) {
            needsReposition = false;
            lastWidth = bitmapWidth1;
            lastHeight = bitmapHeight1;
            // Centres the content in the view: a view 280 wide with a frame 100 wide gives x = 140
            // - 50 = 90.
            offset.x = (viewWidth / 2) - (bitmapWidth1 / 2);
            offset.y = (viewHeight / 2) - (bitmapHeight1 / 2);
            matrix.postTranslate(offset.x, offset.y);
        }

        int newBitmapWidth = viewWidth1;
        // Fits the content to the view width and keeps its aspect: in a 280x200 view a 100x50
        // frame becomes 280x140, placed 30 below the top padding.
        int newBitmapHeight = (bitmapHeight1 * newBitmapWidth) / bitmapWidth1;

        int newBitmapX = paddingLeft + (viewWidth1 - newBitmapWidth) / 2;
        int newBitmapY = paddingTop + (viewHeight1 - newBitmapHeight) / 2;

        destRect.set(newBitmapX, newBitmapY, newBitmapX + newBitmapWidth, newBitmapY
        + newBitmapHeight);

        if (currentFrame != null) {
            srcRect.set(0, 0, bitmapWidth1, bitmapHeight1);
        }

        if (drawFill) {
            fillPaint.setColor(fillColor);
            if (destRect.top > paddingTop) {
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft + viewWidth1, destRect.top,
                        fillPaint);
            }
            if (destRect.bottom < paddingTop + viewHeight1) {
                canvas.drawRect(paddingLeft, destRect.bottom, paddingLeft + viewWidth1, paddingTop
                + viewHeight1, fillPaint);
            }
            if (destRect.left > paddingLeft) {
                canvas.drawRect(paddingLeft, destRect.top, destRect.left, destRect.bottom, fillPaint);
            }
            if (destRect.right < paddingLeft + viewWidth1) {
                canvas.drawRect(destRect.right, destRect.top, paddingLeft + viewWidth1,
                        destRect.bottom, fillPaint);
            }
        }

        if (currentFrame != null) {
            if (bitmapPaint == null)
                bitmapPaint = new Paint();
            // reset clears any alpha from an earlier draw, so the frame is fully opaque when alpha
            // is 255; the tint from setStaticTint is reapplied on every draw.
            bitmapPaint.reset();
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setColorFilter(tintPaint.getColorFilter());
            if (alpha < 255) {
                bitmapPaint.setAlpha(alpha);
            }
            // The frame is stretched over the whole padded area, so the aspect-fitted rectangle
            // matters only for the placeholder.
            destRect.set(paddingLeft, paddingTop, paddingLeft + viewWidth1, paddingTop + viewHeight1);
            canvas.drawBitmap(currentFrame, srcRect, destRect, bitmapPaint);
        } else if (backgroundPaint != null) {
            canvas.drawRect(destRect, backgroundPaint);
        }

        if (showBounds) {
            if (boundsPaint == null) {
                boundsPaint = new Paint();
                boundsPaint.setColor(Color.argb(128, 16, 192, 255));
            }
            canvas.drawRect(paddingLeft, paddingTop, canvasWidth - paddingRight, canvasHeight
            - paddingBottom, boundsPaint);
        }

        // Set only while decoding, which keeps frames coming until the worker finishes.
        if (postInvalidate) {
            invalidate();
        }

    }

    /**
     * Keeps the unscaled source for later rescaling and stores an uncached scaled copy for
     * drawing.
     */
    private void setBitmap(Bitmap bitmap1) {
        originalBitmap = bitmap1;
        bitmap = getScaledBitmap(bitmap1, -1);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Expects a decoder to exist, since it reads its index directly. Counting restarts at relative
     * frame 0 from the decoder's current position, and the scrub cache is cleared because its
     * indices are no longer valid.
     */
    public void play() {
        lastFrameTime = SystemClock.elapsedRealtime();
        playing1 = true;
        currentFrame = 0;
        frameOffset = decoder.getCurrentFrameIndex();
        frameCache.clear();
        invalidate();
    }

    /**
     * Dropping the reference makes any running worker discard its result through the identity
     * check in startDecoding.
     */
    public void releaseDecoder() {
        if (decoder != null) {
            decoder = null;
        }
    }

    /**
     * Switching to a resource clears the path and stream so that getInputStream falls through to
     * the resource, then restarts decoding.
     */
    public void setResourceBitmap(final int resourceId1, final Bitmap bitmap1) {
        filePath = null;
        inputStream = null;
        this.resourceId = resourceId1;
        setBitmap(bitmap1);
        resetState();
    }

    public void setPathBitmap(final String filePath1, final Bitmap bitmap1) {
        this.resourceId = 0;
        filePath = filePath1;
        inputStream = null;
        setBitmap(bitmap1);
        resetState();
    }

    /**
     * Rebases the same way as play but also works without a decoder, using offset 0.
     */
    public void pause() {
        playing1 = false;
        currentFrame = 0;
        frameOffset = decoder != null ? decoder.getCurrentFrameIndex() : 0;
        frameCache.clear();
        invalidate();
    }

    void markNeedsReposition() {
        needsReposition = true;
    }

    private float progress;

    public void setForegroundColor(final int color1) {
        foregroundColor = color1;
    }

    /**
     * Does nothing for the same path or a blank one; the first frame decoded by BitmapFactory
     * becomes the static bitmap.
     */
    public void setGif(final String path) {
        if (filePath == null || !filePath.equals(path)) {
            if (!Utils.isNullOrBlankOrNullText(path)) {
                setPathBitmap(path, BitmapFactory.decodeFile(path));
            }
        }
    }

    void setImageMatrix(final Matrix matrix1) {
        postInvalidate();
    }

    public void setPlaying(final boolean playing) {
        if (playing) {
            play();
        } else {
            pause();
        }
    }

    /**
     * Works only when paused and decoding has finished. Progress is mapped onto the frame range:
     * with 10 frames, 0.5 gives (int)(9*0.5) = 4. The index is then stepped back, or forward while
     * caching copies of each frame reached.
     */
    public void setProgress(final float progress1) {
        if (!playing1) {
            if (playState == 2) {
                int targetFrame = (int) (((float) (decoder.getFrameCount() - 1)) * progress1);
                while (targetFrame < currentFrame) {
                    previousFrame();
                }
                while (targetFrame > currentFrame) {
                    nextFrame();
                    if (frameCache.get(currentFrame) == null) {
                        Bitmap bitmap1 = decoder.getFrame();
                        frameCache.put(currentFrame, Bitmap.createBitmap(bitmap1));
                    }
                }
                progress = progress1;
                invalidate();
            }
        }
    }

    public void setRenderLuminance(final boolean luminance) {
        renderLuminance = luminance;
    }

    /**
     * resetState turns playback on whenever a bitmap is given, so it is switched off afterwards to
     * keep the view still.
     */
    public void setStaticBitmap(final Bitmap bitmap1) {
        pause();
        resourceId = 0;
        filePath = null;
        inputStream = null;
        setBitmap(bitmap1);
        resetState();
        playing1 = false;
    }

    public void setStaticTint(final int color) {
        // The multiply filter is kept on tintPaint and copied into bitmapPaint on every draw.
        tintPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        invalidate();
    }

    @Override
    public void setVisibility(final int visibility) {
        // Hiding the view pauses playback and clears the frame cache.
        if (visibility != View.VISIBLE) {
            pause();
            frameCache.clear();
        }
        super.setVisibility(visibility);
    }

    public void setGif(final int resId) {
        // The resource's first frame, decoded by BitmapFactory, is used as the static bitmap until
        // decoding finishes.
        setResourceBitmap(resId, BitmapFactory.decodeResource(getResources(), resId));
    }
}
