/*
 * Shows a vertical list of bus-ID rows inside a speech-bubble background that is rebuilt from the
 * view's current size. Styled attributes are read once at construction into the shape fields.
 * Those fields feed buildBackground, which runs from onSizeChanged and again from onLayout.
 * onLayout first recomputes pointerOffset from the height. setItems replaces all rows and clears
 * the background, and the next layout pass puts the bubble back.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import android.content.Context
import android.graphics.Outline
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.settings.SettingsHelper
import app.resources2.R

class BusIdView : LinearLayout {

    /**
     * Inner rectangle of the last successful buildBackground, which is the view size minus
     * padding; null until then.
     */
    private var bounds: RectF? = null
    private var background: BubbleDrawable? = null

    private var cornerRadius = 0f
    private var strokeWidth = 0f
    private var shadowRadius = 0f
    private var pointerOffset = 0f
    private var shapeType: BubbleDrawable.ArrowLocation? = null

    private var fillColor = 0

    private var shadowEnabled = false

    /**
     * Reading gives the last built rectangle; a value set here is replaced by the next
     * buildBackground.
     */
    var rectF: RectF?
        get() = bounds
        set(bounds) {
            this.bounds = bounds
        }

    /**
     * With no attributes, every shape field keeps its Kotlin default, so shapeType stays null and
     * fillColor is 0.
     */
    constructor(context: Context) : super(context) {
        readAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BusIdView)
            // Each attribute falls back to a BubbleDrawable.Builder default; shadowRadius goes on
            // to feed arrowHeight and strokeWidth feeds arrowWidth.
            cornerRadius = a.getDimension(R.styleable.BusIdView_cornerRadius, BubbleDrawable.Builder.DEFAULT_ANGLE)
            shadowRadius = a.getDimension(R.styleable.BusIdView_shadowRadius, BubbleDrawable.Builder.DEFAULT_ARROW_HEIGHT)
            strokeWidth = a.getDimension(R.styleable.BusIdView_strokeWidth, BubbleDrawable.Builder.DEFAULT_ARROW_WIDTH)
            pointerOffset = a.getDimension(R.styleable.BusIdView_pointerOffset, BubbleDrawable.Builder.DEFAULT_ARROW_POSITION)
            fillColor = a.getColor(R.styleable.BusIdView_fillColor, SettingsHelper(context).appColorDark)
            // Enum values are picked by integer, and 0 is used when the attribute is absent.
            shapeType = BubbleDrawable.ArrowLocation.fromInt(a.getInt(R.styleable.BusIdView_shapeType, 0))
            shadowEnabled = a.getBoolean(R.styleable.BusIdView_shadowEnabled, false)
            // The TypedArray must be recycled after the last read.
            a.recycle()
        }
    }

    /**
     * Puts the pointer near the bottom: with height 100px, margin 10px and radius 8px, the offset
     * is 100 − 10 − 4 = 86. This overwrites any pointerOffset attribute on every layout.
     */
    private fun updateTailOffset() {
        pointerOffset = (height
            - resources.getDimension(DimenRes.busIdArrowMargin)
            - resources.getDimension(DimenRes.busIdCornerRadius) / 2)
    }

    private fun applyBackground(width: Int, height: Int) {
        buildBackground(paddingLeft, width - paddingRight, paddingTop, height - paddingBottom)
        setBackground(background)
        // The outline has no padding inset and stops cornerRadius pixels short of the right edge:
        // width 200 with cornerRadius 12 gives right = 188.
        setOutlineProvider(object: ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(
                    0 /*left*/,
                    0 /*top*/,
                    width - cornerRadius.toInt() /*right*/,
                    height /*bottom*/,
                    resources.getDimension(DimenRes.busIdCornerRadius)
                )
            }
        })
    }

    private fun buildBackground(left: Int, right: Int, top: Int, bottom: Int) {
        // When padding is larger than the size, the rectangle would be inverted. bounds and
        // background then keep their earlier values, which may be null.
        if (right >= left && bottom >= top) {
            bounds = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            background = BubbleDrawable.Builder()
                .rect(bounds)
                .arrowLocation(shapeType)
                .bubbleType(BubbleDrawable.BubbleType.COLOR)
                .arrowWidth(strokeWidth)
                .arrowHeight(shadowRadius)
                .angle(cornerRadius)
                .arrowPosition(pointerOffset)
                .bubbleColor(fillColor)
                .shadow(shadowEnabled)
                .build()
        }
    }

    /**
     * onSizeChanged runs during layout before this, with the old pointerOffset; this second build
     * uses the offset taken from the new height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateTailOffset()
        applyBackground(width, height)
    }

    /**
     * Measures with unspecified specs, ignoring the constraints given by the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Because of this, the view takes the size of its wrapped children whatever the parent
        // allows.
        super.onMeasure(0, 0)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero-size view gets no background rebuild here.
        if (w > 0 && h > 0) {
            applyBackground(w, h)
        }
    }

    /**
     * BusIdItem represents an item with all of the necessary information to
     * display a drawable, text, a secondary icon image, and content description.
     *
     * @param busId
     * A busID text that will be associated with a primary drawable.
     * @param drawableRes
     * A primary drawable that is positioned at the start, and can be assigned to be a null drawable.
     * @param contentDescription
     * The content description of the item.
     * @param extraDrawableRes
     * A secondary drawable, which can be assigned the value null so not to be displayed.
     * @param extraContentDescription
     * The content description that is assigned to extraDrawableRes.
     */
    data class BusIdItem(
        val busId: String,
        val drawableRes: Int?,
        val contentDescription: String,
        val extraDrawableRes: Int? = null,
        val extraContentDescription: String = "",
    )

    /**
     * Removes the old rows and inflates one row per item, in list order; an empty list leaves no
     * rows.
     */
    fun setItems(items: List<BusIdItem>) {
        removeAllViews()
        val dm = context.resources.displayMetrics
        /**
         * At density 2 the outer margin is 16px, the inner vertical margin 8px and the right
         * margin 36px.
         */
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MARGIN_DP.toFloat(), dm).toInt()
        val verticalInnerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, dm).toInt()
        val horizontalInnerMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, dm).toInt()

        for ((i, item) in items.withIndex()) {
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.leftMargin = margin
            params.rightMargin = horizontalInnerMargin
            // Each row gets half the inner margin on the sides that face another row, so two
            // adjacent rows are 8dp apart. With three items the margins in dp are 8/2, 2/2 and 2/8
            // for top/bottom; a single item gets 8/8.
            if (i == 0) {
                params.topMargin = margin
                if (items.size == 1) {
                    params.bottomMargin = margin
                } else {
                    params.bottomMargin = verticalInnerMargin / 2
                }
            } else if (i == items.size - 1) {
                params.topMargin = verticalInnerMargin / 2
                params.bottomMargin = margin
            } else {
                params.bottomMargin = verticalInnerMargin / 2
                params.topMargin = verticalInnerMargin / 2
            }

            // Inflated with attachToRoot false; params replace the layout params here and the row
            // is added explicitly below.
            val rowView = LayoutInflater
                .from(context)
                .inflate(LayoutIds.busIdItem, this, false) as ViewGroup

            val extraDrawableView = rowView.findViewById<ImageView>(ViewIds.extraIcon)
            // Rows are hidden by default so the icon only shows when extraDrawableRes is present.
            extraDrawableView.visibility = View.GONE
            item.extraDrawableRes?.let {
                extraDrawableView.setImageResource(it)
                extraDrawableView.visibility = View.VISIBLE
                extraDrawableView.contentDescription = item.extraContentDescription
            }

            // busId text view.
            val busIdTextView = rowView.findViewById<TextView>(ViewIds.busIdText)
            busIdTextView.setTextColor(ContextCompat.getColor(context, ColorResources.busIdTextColor))

            // The same params object is attached here, so the gravity set further down still
            // applies.
            rowView.layoutParams = params
            busIdTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            busIdTextView.text = item.busId
            busIdTextView.contentDescription = item.contentDescription
            item.drawableRes?.let {
                busIdTextView.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0)
            } ?: run {
                // Rows with no leading drawable are pushed to the end edge.
                params.gravity = Gravity.END
            }
            addView(rowView)
        }

        /**
         * The bubble is cleared until the next layout pass, when onLayout builds it again.
         */
        setBackground(null)
    }

    companion object {
        /**
         * Outer row margin in dp, converted to pixels at the screen density in setItems.
         */
        const val DEFAULT_MARGIN_DP = 8
    }
}
