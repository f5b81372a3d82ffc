/*
 * Repaints the surface on one background thread, but only while the view is resumed and its
 * surface exists. Each frame goes through a pan-and-zoom transform that the gesture handlers and
 * zoomTo rewrite. Zoom and centre are shared under the view's own monitor. Each frame is drawn
 * while holding it, and pause and surfaceDestroyed release it before they join the thread.
 */
package zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A surface that subclasses draw on from a drawing thread, panned with one finger and zoomed with
 * two. Content coordinates have their origin at the middle of the unzoomed view and span
 * viewWidth by viewHeight; the subclass registers this view as its holder's callback.
 */
public abstract class ZoomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Sleep after each frame, so the rate stays at or below about 30 frames per second.
     */
    private static final long FRAME_MILLIS = 33;

    protected int viewWidth;
    protected int viewHeight;

    private float minScale = 1.0f;
    private float maxScale = 4.0f;
    /**
     * The content point drawn at the middle of the view is (centerX, centerY), enlarged by zoom.
     */
    private float zoom = 1.0f;
    private float centerX = 0f;
    private float centerY = 0f;

    /**
     * Drawing starts only when both flags are true. Each path that sets one calls startDrawing, so
     * whichever comes last starts the thread.
     */
    private boolean resumed = false;
    private boolean surfaceReady = false;
    private Thread drawThread;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public ZoomSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomSurfaceView(Context context) {
        this(context, null, 0);
    }

    /**
     * Draws in content coordinates at the given zoom.
     */
    protected abstract void drawContent(Canvas canvas, float scale);

    /**
     * A tap, as fractions of the unzoomed view's width and height.
     */
    protected abstract void onTap(float dx, float dy);

    public void setMinScale(float scale) {
        minScale = scale;
    }

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float fractionToX(float fraction) {
        return (fraction - 0.5f) * viewWidth;
    }

    public float fractionToY(float fraction) {
        return (fraction - 0.5f) * viewHeight;
    }

    /**
     * The centre is clamped after the scale is set, so a requested point near the edge may not end
     * up in the middle.
     */
    public synchronized void zoomTo(float x, float y, float scale) {
        zoom = clamp(scale, minScale, maxScale);
        centerX = x;
        centerY = y;
        keepInside();
    }

    public synchronized void resume() {
        resumed = true;
        startDrawing();
    }

    /**
     * The thread is joined outside the lock because it takes the same lock for every frame, so
     * joining while holding it could wait forever.
     */
    public void pause() {
        Thread thread;
        synchronized (this) {
            resumed = false;
            thread = drawThread;
            drawThread = null;
        }
        stopDrawing(thread);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            surfaceReady = true;
            startDrawing();
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Uses the same order as pause, so no frame is still drawing on the surface when this callback
     * returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Thread thread;
        synchronized (this) {
            surfaceReady = false;
            thread = drawThread;
            drawThread = null;
        }
        stopDrawing(thread);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Events during a pinch skip the gesture detector, so two fingers do not also scroll or tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    private void startDrawing() {
        if (!resumed || !surfaceReady || drawThread != null) return;
        drawThread = new Thread(this::drawLoop, "ZoomSurfaceView");
        drawThread.start();
    }

    private void stopDrawing(Thread thread) {
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void drawLoop() {
        SurfaceHolder holder = getHolder();
        // Ends on interrupt. Either this check sees the flag, or sleep throws and clears the flag,
        // and the loop then returns there.
        while (!Thread.currentThread().isInterrupted()) {
            // A null canvas skips the frame, but the loop still sleeps before it tries again.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    synchronized (this) {
                        canvas.drawColor(0xffffffff);
                        canvas.save();
                        // With width 1000, zoom 2 and centerX 100, content x 150 lands at (150 -
                        // 100) * 2 + 500 = 600; toContentX inverts this.
                        canvas.translate(viewWidth * 0.5f, viewHeight * 0.5f);
                        canvas.scale(zoom, zoom);
                        canvas.translate(-centerX, -centerY);
                        drawContent(canvas, zoom);
                        canvas.restore();
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private float toContentX(float screenX) {
        return (screenX - viewWidth * 0.5f) / zoom + centerX;
    }

    private float toContentY(float screenY) {
        return (screenY - viewHeight * 0.5f) / zoom + centerY;
    }

    /**
     * For a width of 1000, centerX stays between -500 and 500.
     */
    private void keepInside() {
        centerX = clamp(centerX, -viewWidth * 0.5f, viewWidth * 0.5f);
        centerY = clamp(centerY, -viewHeight * 0.5f, viewHeight * 0.5f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Keeps the content point under the fingers fixed. With width 1000, zoom 1, centre 0
            // and focus 750, that point is 250. A factor of 2 gives zoom 2 and centre 250 - 250 /
            // 2 = 125, which maps 750 back to 250. Clamping can shift the point at the limits.
            synchronized (ZoomSurfaceView.this) {
                float x = toContentX(detector.getFocusX());
                float y = toContentY(detector.getFocusY());
                zoom = clamp(zoom * detector.getScaleFactor(), minScale, maxScale);
                centerX = x - (detector.getFocusX() - viewWidth * 0.5f) / zoom;
                centerY = y - (detector.getFocusY() - viewHeight * 0.5f) / zoom;
                keepInside();
            }
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (ZoomSurfaceView.this) {
                // distanceX is the previous minus the current screen position. At zoom 2, a
                // 100-pixel swipe left moves the centre 50 to the right, so the content follows
                // the finger.
                centerX += distanceX / zoom;
                centerY += distanceY / zoom;
                keepInside();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float dx, dy;
            synchronized (ZoomSurfaceView.this) {
                // A zero size would make the divisions below divide by zero.
                if (viewWidth <= 0 || viewHeight <= 0) return false;
                // At zoom 1 and centre 0, the view middle gives 0.5. Taps beyond the content give
                // values outside 0 to 1.
                dx = toContentX(e.getX()) / viewWidth + 0.5f;
                dy = toContentY(e.getY()) / viewHeight + 0.5f;
            }
            // Called after leaving the lock, so the subclass handler does not run while holding
            // the view's monitor.
            onTap(dx, dy);
            return true;
        }
    }
}
