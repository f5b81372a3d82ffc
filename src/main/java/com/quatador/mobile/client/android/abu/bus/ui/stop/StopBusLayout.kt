/*
 * Draws a dot in the centre of the frame, in the app's dark color when the status is WithBus and
 * in the without-bus color otherwise. For NearestLocation it also hosts a full-size PulseView
 * child. Setting status updates the children first and then triggers a redraw.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.resources2.ColorResources
import app.settings.SettingsHelper
import app.resources3.dpToPx
import app.ui2.PulseView

class StopBusLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * WithBus draws the dark app color; NearestLocation also adds a pulse; WithoutBus draws the
     * plain color.
     */
    enum class Status {
        WithBus,
        NearestLocation,
        WithoutBus
    }

    var status: Status = Status.WithoutBus
        set(value) {
            field = value
            applyStatus(value)
            invalidate()
        }

    private val iconRadius = dpToPx(7)

    private val paint = Paint()

    private val withBusColor = SettingsHelper(context).appColorDark
    private val withoutBusColor = ContextCompat.getColor(context, ColorResources.withoutBus)

    init {
        // FrameLayout skips onDraw by default, and without this line the dot would never be drawn.
        setWillNotDraw(false)
    }

    private fun applyStatus(
        status: Status
    ) {
        when (status) {
            Status.NearestLocation -> {
                // The pulse is added only when there are no children, so setting NearestLocation
                // again does not stack pulses.
                if (childCount == 0) {
                    val painter = PulseView(context)
                    val lp = LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    painter.layoutParams = lp

                    addView(painter)
                }
            }

            else -> {
                //Clear views
                removeAllViews()

                ViewCompat.requestApplyInsets(this)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // NearestLocation uses the without-bus color, and the pulse supplies the highlight.
        paint.color = when (status) {
            Status.WithBus -> withBusColor
            else -> withoutBusColor
        }

        // A shift right by one halves the size, so a 40x30 canvas gives a centre of (20, 15).
        val cx = canvas.width shr 1
        val cy = canvas.height shr 1
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), iconRadius, paint)
    }
}
