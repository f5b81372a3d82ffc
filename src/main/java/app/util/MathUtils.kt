/*
 * Interpolates between two values by a fraction that is not clamped.
 */
package app.util

import kotlin.math.roundToInt

fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return (1 - fraction) * start + fraction * stop
}

fun lerpRounded(start: Int, stop: Int, fraction: Float): Int {
    // For start 10, stop 20 and fraction 0.25, 2.5 rounds up to 3, giving 13.
    return start + ((stop - start).toDouble() * fraction).roundToInt()
}
