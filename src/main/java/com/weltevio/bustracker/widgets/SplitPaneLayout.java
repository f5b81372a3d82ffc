package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that implements a draggable splitter pane. This ViewGroup will always
 * have exactly three children: the upper child view, the divider, and the lower child view.
 * <p>
 * The layout of these children cannot be changed in your layout.xml file, only the
 * contents may be changed.
 */
public class SplitPaneLayout extends ViewGroup {
    /* Style attributes */
    private int splitterThickness = 12;
    private boolean splitterMovable = true;
    /* Saved state interface */
    private int splitterY = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE in splitterY means not yet placed, and a negative percent means the
     * percent is derived from splitterY. onMeasure fills in whichever is unset: height 800 at 0.5
     * gives 400, and a drag to 300 gives 0.375.
     */
    private float splitterPositionPercent = 0.50f;
    /* Dragging the splitter */
    private Rect splitterRect = new Rect();
    private Rect dragRect = new Rect();
    private boolean dragging = false;
    private int lastTouchY;
    /* Bounds that child Y splitter position cannot be below/above */
    private int topBound = 0;
    private int bottomBound = 0;
    /* Dragging image for the splitter */
    private Drawable splitterDrawable;
    private Drawable dragDrawable;

    /**
     * Constructor for the split pane. Only here to support all 3
     * different constructors types.
     */
    public SplitPaneLayout(Context context) {
        super(context);
        this.splitterPositionPercent = 0.50f;
        // Only this constructor creates drawables. The attribute constructors leave them null, so
        // dispatchDraw draws nothing for them until a drag starts.
        splitterDrawable = new PaintDrawable(0x88FFFFFF);
        dragDrawable = new PaintDrawable(0x88FFFFFF);
    }

    /**
     * Ensure that this ViewGroup has exactly three children.
     */
    private void requireThreeChildren() {
        if (getChildCount() != 3)
            throw new RuntimeException(
                    "SplitPaneLayout must have exactly three child views.");
    }

    /**
     * Apply fixed splitter defaults when the view is created with attributes.
     */
    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Replaces the 12 px default with 36 dp in pixels, e.g. 72 px at density 2.0.
            splitterThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, getResources().getDisplayMetrics());
            splitterMovable = true;
            splitterY = Integer.MIN_VALUE;
            splitterPositionPercent = 0.5f;
        }
    }

    /**
     * Captures a view snapshot to use as an image for dragging
     *
     * @param view
     * @return BitmapDrawable
     */
    private BitmapDrawable captureView(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());

        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), b);
    }

    /**
     * Force a measure pass on this view with its current size.
     */
    private void forceMeasure() {
        // Re-measures at the current size so children take the new split at once. Before the first
        // layout the size is 0, and onMeasure returns early.
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Draw splitter and drag image when needed.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the splitter and drag images sit on top of them.
        super.dispatchDraw(canvas);

        if (splitterDrawable != null) {
            splitterDrawable.setBounds(splitterRect);
            splitterDrawable.draw(canvas);
        }

        if (dragging) {
            dragDrawable.setBounds(dragRect);
            dragDrawable.draw(canvas);
        }
    }

    /**
     * Returns the position of the splitter as a percentage of the total height
     * of the ViewGroup.
     */
    public float getSplitterPositionPercent() {
        return splitterPositionPercent;
    }

    /**
     * Layout the child views when required.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Get width + height
        int width = r - l;
        int height = b - t;
        // With thickness 36 and splitterY 300, the top child ends at 282, the splitter spans 282
        // to 318, and the bottom child starts at 318.
        int half = splitterThickness / 2;

        // Position the top view
        getChildAt(0).layout(0, 0, width, splitterY - half);

        // Position the splitter
        splitterRect.set(0, splitterY - half, width, splitterY + half);
        getChildAt(1).layout(0, splitterY - half, width, splitterY + half);

        // Position the bottom view
        getChildAt(2).layout(0, splitterY + half, width, height);

        // Update bounds
        topBound = half;
        // Keeps a dragged splitter's centre at least half a thickness inside the view.
        bottomBound = height - half;
    }

    /**
     * Measure the child views when needed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure child views
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Checked on every measure pass, so a wrong child count throws before any child is
        // indexed.
        requireThreeChildren();

        // Check for invalid height measures
        if (width <= 0 || height <= 0) {
            // Leaves the children unmeasured and splitterY unchanged until a real size arrives.
            return;
        }

        // Calculate position of splitter
        if (splitterY == Integer.MIN_VALUE && splitterPositionPercent < 0.0f) {
            // Middle of the view
            splitterY = height / 2;
        } else if (splitterY == Integer.MIN_VALUE && splitterPositionPercent >= 0.0f) {
            // Based on the positionHint
            splitterY = (int) ((float) height * splitterPositionPercent);
            splitterY = Math.max(splitterThickness / 2, Math.min(splitterY, height - splitterThickness / 2));
        } else if (splitterY != Integer.MIN_VALUE && splitterPositionPercent < 0.0f) {
            // Based on the splitter position
            splitterPositionPercent = (float) splitterY / (float) height;
        }

        // Measure top-most view
        getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(splitterY - splitterThickness / 2,
                        MeasureSpec.EXACTLY)
        );

        // measure splitter
        getChildAt(1).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(splitterThickness, MeasureSpec.EXACTLY)
        );

        // Measure bottom-most view
        getChildAt(2).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - splitterThickness / 2 - splitterY,
                        MeasureSpec.EXACTLY)
        );
    }

    /**
     * Restore the state of the SplitPaneLayout.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Cannot restore invalid or null states
        if (!(state instanceof SavedState)) {
            // States of other types go to the superclass unchanged.
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore super
        SavedState myState = (SavedState) state;
        // The superclass state is restored first. setSplitterPositionPercent then clears
        // splitterY, so the next measure places the splitter from the percent.
        super.onRestoreInstanceState(myState.getSuperState());

        // Restore my state
        setSplitterPositionPercent(myState.splitterPercent);
    }

    /**
     * Saves the state of the SplitPaneLayout.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the percent is saved, so a restored splitter scales with a new height. After a
        // drag, forceMeasure has already turned splitterY back into a percent.
        ss.splitterPercent = splitterPositionPercent;
        return ss;
    }

    /**
     * Handles the drag and drop events of the splitter for UI interaction.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ignore if not movable
        if (!splitterMovable)
            return false;

        int pX = (int) ev.getX(), pY = (int) ev.getY();
        // Clamps the touch to the bounds, e.g. bounds 18 to 782 turn a touch at 5 into 18.
        int y = pY < bottomBound ? (pY < topBound ? topBound : pY) : bottomBound;

        // Handle respective events
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (splitterRect.contains(pX, y)) {
                    // Activate the splitter
                    splitterDrawable = captureView(getChildAt(1));
                    // The same snapshot serves both roles. It is drawn at the old position and at
                    // the moving drag position.
                    dragDrawable = splitterDrawable;

                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    dragging = true;

                    // Draw the drag drawable here
                    dragRect.set(splitterRect);
                    // Only the drag area needs redrawing to show the drag image.
                    invalidate(dragRect);

                    // Set previous
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Move the splitter
                    dragRect.offset(0, y - lastTouchY);
                    lastTouchY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Clearing both drawables stops dispatchDraw from drawing any splitter image
                    // after release.
                    splitterDrawable = null;
                    dragDrawable = null;
                    dragging = false;

                    // Move the splitter
                    splitterY = y;
                    // A negative percent makes the next measure derive the percent from the new
                    // splitterY.
                    splitterPositionPercent = -1;
                    forceMeasure();
                    // forceMeasure resizes the children, but they are only repositioned by a later
                    // layout pass.
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    splitterDrawable = null;
                    dragDrawable = null;
                    dragging = false;
                    invalidate();
                }
                break;
        }

        // Every event is consumed while movable, so the view keeps receiving the gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Programmatically set whether or not the splitter is movable. The default is true.
     *
     * @param movable
     */
    public void setSplitterMovable(boolean movable) {
        splitterMovable = movable;
    }

    /**
     * Programmatically set the position hint for the splitter.
     *
     * @param position
     */
    public void setSplitterPositionPercent(float position) {
        // Clamps the position to 0 to 1, e.g. 1.3 becomes 1.0.
        if (position < 0.0f)
            position = 0.0f;
        if (position > 1.0f)
            position = 1.0f;
        splitterY = Integer.MIN_VALUE;
        splitterPositionPercent = position;
        forceMeasure();
        requestLayout();
    }

    public SplitPaneLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public SplitPaneLayout(android.content.Context context, android.util.AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    /**
     * Saved instance state class for savedInstanceState parcelables.
     */
    public static class SavedState extends BaseSavedState {
        /* Member parameters */
        float splitterPercent;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Write member parameters to parcel.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must write fields in the same order that SavedState(Parcel) reads them: superclass
            // state first, then the percent.
            out.writeFloat(splitterPercent);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            this.splitterPercent = in.readFloat();
        }
    }
}
