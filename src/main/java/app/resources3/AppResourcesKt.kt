/*
 * Top-level helpers reach the application Context and its Resources, and convert
 * density-independent pixels to pixels with the current display metrics; the deprecated dp names
 * and the Int extension all delegate to dipToFloatPx.
 */
package app.resources3

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import context.getApplicationContext

fun getAppContext(): Context = getApplicationContext()

fun getAppResources(): Resources = getAppContext().resources

@Deprecated("Use dipToFloatPx")
fun dpToPx(dp: Int) = dipToFloatPx(dp)

@Deprecated("Use dipToIntPx")
fun dpToPxInt(dp: Int) = dipToIntPx(dp)

fun dipToFloatPx(dp: Int) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp.toFloat(),
    getAppResources().displayMetrics
)

/**
 * toInt truncates toward zero, so 2.75 px becomes 2 rather than 3.
 */
fun dipToIntPx(dp: Int) = dipToFloatPx(dp).toInt()

@JvmName("intDipToIntPx")
fun Int.dipToIntPx() = dipToIntPx(this)

fun dimenOffset(resId: Int) = getAppResources().getDimensionPixelOffset(resId)
