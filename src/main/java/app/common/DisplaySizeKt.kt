/*
 * Reads window size and system-bar insets, choosing the window-metrics API from SDK 30 on and the
 * older display-metrics calls below it.
 */
package app.common

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

fun getWindowSize(context: Context) : Pair<Int, Int>{
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val width: Int
    val height: Int

    // From SDK 30 the bounds are the current window's, while getRealMetrics reports the whole
    // display, so in multi-window mode the two paths can give different sizes.
    if (Build.VERSION.SDK_INT >= 30) {
        val bounds = wm.currentWindowMetrics.bounds
        width = bounds.width()
        height = bounds.height()
    } else {
        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(displayMetrics)
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    return Pair(width,height)
}

/**
 * Uses the same branching as getWindowSize but returns only the width.
 */
fun getWindowWidth(context: Context):Int{
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= 30) {
        val bounds = wm.currentWindowMetrics.bounds
        bounds.width()
    } else {
        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
}

/**
 * @return a pair of values indicating 1) the top and 2) the bottom insets to avoid by default
 */
fun getInsets(activity: Activity):Pair<Int,Int>{
    // -1 remains when the decor view has no root insets yet, for example before it is attached to
    // a window, so callers must treat -1 as unknown.
    var topInset = -1
    var bottomInset = -1


    val desiredInsets = activity.window.decorView.rootWindowInsets

    desiredInsets?.let { insets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Ignoring visibility returns the bar sizes even while the bars are hidden; the older
            // path uses stable insets to the same end.
            insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()).also {
                topInset = it.top
                bottomInset = it.bottom
            }
        } else {
            topInset = insets.stableInsetTop
            bottomInset = insets.stableInsetBottom
        }
    }

    return Pair(topInset,bottomInset)
}
