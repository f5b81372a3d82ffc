/*
 * Adds extension helpers that set a TextView to the app's cached bold or regular font.
 */
package app.settings

import android.graphics.Typeface
import android.widget.TextView
import app.resources.FontResources

fun TextView.setBoldFont() {
    val typeface = TypefaceCache.getTypeface(context, FontResources.bold)
    // Passing Typeface.BOLD lets TextView add a synthetic bold if the loaded typeface lacks a bold
    // style.
    setTypeface(typeface, Typeface.BOLD)
}

fun TextView.setRegularFont() {
    val typeface = TypefaceCache.getTypeface(context, FontResources.regular)
    setTypeface(typeface, Typeface.NORMAL)
}
