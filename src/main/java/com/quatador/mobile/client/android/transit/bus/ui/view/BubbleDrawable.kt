/*
 * Builder gathers the geometry, colour and shadow flag, and build() passes it to the private
 * constructor, which copies them into fields and one fill paint. Each draw clears the shared path,
 * shrinks the rect on the pointer side, adds that body as a rounded rect, then adds a triangle
 * from the body's edge out to the rect's edge. Both shapes go out in one drawPath call, so alpha
 * and colour filter set on the paint affect bubble and pointer together.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A rounded speech bubble filling [rect], with a small pointer on the [arrowLocation] side placed
 * [arrowPosition] px along that side.
 */
class BubbleDrawable private constructor(builder: Builder) : Drawable() {

    enum class ArrowLocation {
        LEFT, RIGHT, TOP, BOTTOM;

        companion object {
            /**
             * Maps an ordinal to a side: 0 LEFT, 1 RIGHT, 2 TOP, 3 BOTTOM; any other value,
             * negative ones included, falls back to LEFT.
             */
            fun fromInt(value: Int): ArrowLocation = values().getOrElse(value) { LEFT }
        }
    }

    enum class BubbleType { COLOR }

    /**
     * The RectF is held by reference, so changing it after build moves the bubble; without one the
     * bubble uses an empty rect at the origin.
     */
    private val rect = builder.rect ?: RectF()
    private val arrowLocation = builder.arrowLocation ?: ArrowLocation.LEFT
    private val arrowWidth = builder.arrowWidth
    private val arrowHeight = builder.arrowHeight
    private val angle = builder.angle
    private val arrowPosition = builder.arrowPosition
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = builder.bubbleColor
        // The blur radius is half the arrow height, 12.5 px with the default 25, offset 1 px
        // downward.
        if (builder.shadow) setShadowLayer(arrowHeight / 2, 0f, 1f, 0x40000000)
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        path.reset()
        val body = RectF(rect)
        when (arrowLocation) {
            // Left and right pointers take arrowWidth from the body, top and bottom ones take
            // arrowHeight; for a rect spanning x 0..200 with a LEFT pointer of default width, the
            // body starts at x 25.
            ArrowLocation.LEFT -> body.left += arrowWidth
            ArrowLocation.RIGHT -> body.right -= arrowWidth
            ArrowLocation.TOP -> body.top += arrowHeight
            ArrowLocation.BOTTOM -> body.bottom -= arrowHeight
        }
        path.addRoundRect(body, angle, angle, Path.Direction.CW)
        when (arrowLocation) {
            // arrowPosition counts from rect.top on the left and right sides and from rect.left on
            // the top and bottom ones; with the defaults the LEFT base runs from y 50 to 75 and
            // the tip sits on rect.left at y 62.5.
            ArrowLocation.LEFT -> triangle(body.left, rect.top + arrowPosition, rect.left, rect.top + arrowPosition + arrowHeight / 2, body.left, rect.top + arrowPosition + arrowHeight)
            ArrowLocation.RIGHT -> triangle(body.right, rect.top + arrowPosition, rect.right, rect.top + arrowPosition + arrowHeight / 2, body.right, rect.top + arrowPosition + arrowHeight)
            ArrowLocation.TOP -> triangle(rect.left + arrowPosition, body.top, rect.left + arrowPosition + arrowWidth / 2, rect.top, rect.left + arrowPosition + arrowWidth, body.top)
            ArrowLocation.BOTTOM -> triangle(rect.left + arrowPosition, body.bottom, rect.left + arrowPosition + arrowWidth / 2, rect.bottom, rect.left + arrowPosition + arrowWidth, body.bottom)
        }
        canvas.drawPath(path, paint)
    }

    private fun triangle(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        path.lineTo(x3, y3)
        path.close()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    class Builder {
        internal var rect: RectF? = null
        internal var arrowLocation: ArrowLocation? = null
        internal var arrowWidth = DEFAULT_ARROW_WIDTH
        internal var arrowHeight = DEFAULT_ARROW_HEIGHT
        internal var angle = DEFAULT_ANGLE
        internal var arrowPosition = DEFAULT_ARROW_POSITION
        /**
         * A colour of zero is fully transparent, so a bubble built without bubbleColor has an
         * invisible fill.
         */
        internal var bubbleColor = 0
        internal var shadow = false

        fun rect(rect: RectF?) = apply { this.rect = rect }
        fun arrowLocation(location: ArrowLocation?) = apply { arrowLocation = location }
        /**
         * Returns the builder unchanged; the type is not stored.
         */
        fun bubbleType(type: BubbleType) = this
        fun arrowWidth(width: Float) = apply { arrowWidth = width }
        fun arrowHeight(height: Float) = apply { arrowHeight = height }
        fun angle(angle: Float) = apply { this.angle = angle }
        fun arrowPosition(position: Float) = apply { arrowPosition = position }
        fun bubbleColor(color: Int) = apply { bubbleColor = color }
        fun shadow(enabled: Boolean) = apply { shadow = enabled }
        fun build() = BubbleDrawable(this)

        companion object {
            const val DEFAULT_ARROW_WIDTH = 25f
            const val DEFAULT_ARROW_HEIGHT = 25f
            const val DEFAULT_ANGLE = 20f
            const val DEFAULT_ARROW_POSITION = 50f
        }
    }
}
