/*
 * Converts between dp and pixels through display metrics, reads the screen size, resolves a styled
 * color with a fallback and loads a drawable as a Compose painter. Functions without a Context
 * argument use the application context from the registry.
 */
package app.util3

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Point
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import context.ApplicationContextRegistry

/**
 * Convert DP to pixels
 */
fun dpToPx(dp: Int, context: Context = ApplicationContextRegistry.getApplicationContext()): Int {
    // applyDimension returns a float and toInt truncates it, e.g. 3 dp at density 2.625 gives
    // 7.875, so 7 px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}

fun Int.dpToPx(): Int = dpToPx(this)

/**
 * Pixel width divided by density, truncated, e.g. 1080 px at density 2.625 gives 411 dp.
 */
fun Context.getScreenWidthDp() = getScreenSize().x.pxToDp(this).toInt()

/**
 * Get the current device screen resolution
 */
fun Context.getScreenSize() = resources.displayMetrics
        .let { Point(it.widthPixels, it.heightPixels) }

/**
 * Helper function to safely access resource color with fallback
 */
fun Context.resolveColorAttr(
    typedArray: TypedArray,
    styleableIndex: Int,
    defaultColor: Int
): Int {
    return try {
        val colorId = typedArray.getColor(styleableIndex, -1)
        // A color of -1 is also opaque white, so hasValue decides; a truly unset attribute falls
        // through to the resource-id lookup.
        if (colorId != -1 || typedArray.hasValue(styleableIndex)) colorId
        else {
            // Reached only when the attribute has no value.
            val resId = typedArray.getResourceId(styleableIndex, -1)
            if (resId != -1) {
                ContextCompat.getColor(this, resId)
            } else defaultColor
        }
    } catch (e: Exception) {
        // Any exception while reading the array or loading the color yields defaultColor.
        defaultColor
    }
}

fun resourceToPixelSize(
    resourceId: Int,
    context: Context = ApplicationContextRegistry.getApplicationContext()
): Int = context.resources.getDimensionPixelSize(resourceId)

/**
 * Returns an unrounded Float; callers truncate or round as needed.
 */
fun Int.pxToDp(context: Context) = this / context.resources.displayMetrics.density

@Composable
fun rememberDrawablePainter(@DrawableRes resId: Int): Painter {
    val context = LocalContext.current
    // The nullable result goes straight to the accompanist painter, which takes a nullable
    // drawable.
    val drawable = ContextCompat.getDrawable(context, resId)

    return com.google.accompanist.drawablepainter.rememberDrawablePainter(drawable)
}
