package playerutils

import android.content.Context
import android.view.View
import java.util.Locale
import kotlin.math.abs

private const val TAP_SLOP_PX = 20f
private const val TAP_TIMEOUT_MS = 300L

/**
 * A duration in milliseconds as "m:ss" below an hour, "h:mm:ss" from an hour up; negative durations count as 0.
 */
fun Context.formatDuration(durationMs: Long): String {
    val total = if (durationMs < 0) 0 else durationMs / 1000
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val secs = total % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, secs)
    }
}

/**
 * The played part and the whole of an episode, "1:05 / 30:00"; both in milliseconds, as the media
 * session's metadata and playback state hold them.
 */
fun Context.formatProgress(durationMs: Long, positionMs: Long): String =
    "${formatDuration(positionMs)} / ${formatDuration(durationMs)}"

/**
 * A touch that ends close to where it started and soon after is a tap, not a drag.
 */
fun isTap(x: Float, y: Float, downX: Float, downY: Float, downTime: Long): Boolean =
    abs(x - downX) < TAP_SLOP_PX && abs(y - downY) < TAP_SLOP_PX &&
        System.currentTimeMillis() - downTime < TAP_TIMEOUT_MS

fun View.scaleDown() {
    animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).start()
}

fun View.scaleUp() {
    animate().scaleX(1f).scaleY(1f).setDuration(100).start()
}
