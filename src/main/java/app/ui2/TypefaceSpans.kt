/*
 * Picks a span that applies a given Typeface to text. From API 28 it uses the platform
 * TypefaceSpan(Typeface) constructor; earlier it uses EmulatedTypefaceSpan. The emulated span sets
 * the typeface on the paint during both measuring and drawing, so measured widths match what is
 * rendered.
 */
package app.ui2

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.style.TypefaceSpan

class TypefaceSpans {
    companion object {
        fun createSpan(typeface: Typeface): TypefaceSpan {
            return if (Build.VERSION.SDK_INT >= 28) {
                TypefaceSpan(typeface)
            } else {
                EmulatedTypefaceSpan(typeface)
            }
        }
    }

    class EmulatedTypefaceSpan(
        private val typeface: Typeface
    ) : TypefaceSpan("") {
        // Fakes bold/italic when the paint asks for a style the typeface lacks.
        private fun applyTypeface(paint: Paint, typeface: Typeface) {
            // A paint with no typeface counts as a request for normal style.
            val requested = paint.typeface?.style ?: 0
            // Needed is the requested style minus what the typeface has. For example, a
            // BOLD_ITALIC (3) request on a BOLD (1) typeface leaves ITALIC, so only a skew is
            // applied.
            val needed = requested and typeface.style.inv()
            if ((needed and Typeface.BOLD) != 0) {
                paint.isFakeBoldText = true
            }
            if ((needed and Typeface.ITALIC) != 0) {
                paint.textSkewX = -0.25f
            }
            paint.typeface = typeface
        }

        override fun updateDrawState(ds: TextPaint) {
            applyTypeface(ds, typeface)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyTypeface(paint, typeface)
        }
    }
}
