/*
 * Each helper adds one span to the receiver over start to end, defaulting to the whole text, and
 * returns the same instance so calls chain. All use SPAN_INCLUSIVE_EXCLUSIVE, so text inserted at
 * start takes the style and text inserted at end does not.
 */
package app.util3

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import androidx.annotation.FontRes
import app.ui2.TypefaceSpans
import app.settings.TypefaceCache

/**
 * Mutates the receiver; start and end must lie within 0..length or setSpan throws.
 */
fun Spannable.applyColorSpan(
    color: Int,
    start: Int = 0,
    end: Int = this.length
): Spannable = also {
    it.setSpan(
        ForegroundColorSpan(color),
        start,
        end,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
}

fun Spannable.applyThemedSpan(
    context: Context,
    @FontRes fontId: Int,
    start: Int = 0,
    end: Int = this.length
) = also {
    // Fetched on each call through TypefaceCache.
    val typeface = TypefaceCache.getTypeface(context, fontId)

    it.setSpan(
        TypefaceSpans.createSpan(typeface),
        start,
        end,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
}

fun Spannable.applyBoldStyle(
    start: Int = 0,
    end: Int = this.length
) = also {
    // Style comes from a Typeface, wrapped by TypefaceSpans like the themed font.
    it.setSpan(
        TypefaceSpans.createSpan(Typeface.create("", Typeface.BOLD)),
        start,
        end,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
}

fun Spannable.applyAbsoluteSize(
    size: Int,
    start: Int = 0,
    end: Int = this.length
) = also {
    it.setSpan(
        AbsoluteSizeSpan(size, true),
        start,
        end,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
}
