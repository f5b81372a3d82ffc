/*
 * Wall-clock Clock: now() reads System.currentTimeMillis(), and nowInNanos() only rescales that
 * millisecond value.
 */
package clock

class SystemClock2 : Clock {
    override fun now(): Long {
        return System.currentTimeMillis()
    }

    override fun nowInNanos(): Long {
        return Clock.ClockDefaults.nowNanosOf(this)
    }
}
