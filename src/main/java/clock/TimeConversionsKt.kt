package clock

import java.util.concurrent.TimeUnit

// Timestamps at or above this value are taken to be in nanoseconds
private const val NANOS_THRESHOLD = 95617584000000L

fun Long.millisToNanos() = TimeUnit.MILLISECONDS.toNanos(this)
fun Long.nanosToMillis() = TimeUnit.NANOSECONDS.toMillis(this)

/**
 * A value below the threshold is taken to be milliseconds already and is returned unchanged.
 */
fun Long.normalizeToMillis() = if (this >= NANOS_THRESHOLD) this.nanosToMillis() else this
