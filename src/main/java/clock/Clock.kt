/*
 * Declares a millisecond clock whose nanosecond reading can be derived by scaling now().
 */
package clock

interface Clock {
    object ClockDefaults {
        fun nowNanosOf(clock: Clock): Long {
            return clock.now().millisToNanos()
        }
    }
    fun now(): Long
    fun nowInNanos(): Long
}
