/*
 * Turns a per-second frequency into whole milliseconds: 3 gives 333, and 0 throws.
 */
package app.settings

fun intervalMillis(frequency: Int) = 1000 / frequency
