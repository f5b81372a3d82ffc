/*
 * A frame layout that wraps its content, sits at the top-start corner, and reports where it is
 * visible on screen.
 */
package fentadex

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A [FrameLayout] that exposes its global visible rectangle through [visibleRect].
 */
internal class VisibleRectLayout : FrameLayout {
    /**
     * Each read refills this same Rect from getGlobalVisibleRect, so every caller shares one
     * instance that changes on the next read.
     */
    val visibleRect = Rect()
        get() = field.also { getGlobalVisibleRect(it) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
        }
    }
}
