/*
 * Catches a finger lifted on a link in a TextView and passes http and https URLs to the subclass's
 * openUrl. Every other event, including links with other schemes, goes to LinkMovementMethod's own
 * handling.
 */
package app.common

import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

abstract class LinkClickMovementMethod: LinkMovementMethod() {
    abstract fun openUrl(url: String?)

    override fun onTouchEvent(
        widget: TextView?,
        buffer: Spannable?,
        event: MotionEvent?
    ): Boolean {

        var retValue = false
        if (event?.action == MotionEvent.ACTION_UP) {
            widget?.let { widgetNN ->
                buffer?.let { bufferNN ->

                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    // These steps turn view coordinates into layout coordinates by subtracting
                    // padding and adding scroll. Example: a tap at y 120 with top padding 20 and
                    // scroll 300 looks up layout y 400.
                    x -= widgetNN.getTotalPaddingLeft()
                    y -= widgetNN.getTotalPaddingTop()
                    x += widgetNN.getScrollX()
                    y += widgetNN.getScrollY()
                    val layout: Layout = widgetNN.layout
                    val line: Int = layout.getLineForVertical(y)
                    val off: Int = layout.getOffsetForHorizontal(line, x.toFloat())
                    // A zero-length range at off finds the spans that cover that character; when
                    // spans overlap, only the first is used.
                    val links = bufferNN.getSpans(off, off, URLSpan::class.java)
                    if (links.isNotEmpty()) {
                        val url = links[0].url
                        if (url.startsWith("http://")) {
                            openUrl(url)
                            retValue = true
                        } else if (url.startsWith("https://")) {
                            openUrl(url)
                            retValue = true
                        }
                    }
                }
            }
        }
        // Events other than ACTION_UP, and any up event that opened no URL, are passed to the
        // superclass.
        if (!retValue) {
            retValue = super.onTouchEvent(widget, buffer, event)
        }
        return retValue
    }
}
