/*
 * Gives wall-clock milliseconds that advance with elapsed realtime since boot, anchored once at
 * construction to the given clock's reading.
 */
package clock

import android.os.SystemClock

class SystemClockBasedClock(systemClock: SystemClock2) : Clock {
    /**
     * Example: wall 1000 and elapsed 300 give an offset of 700, so a later elapsed 500 yields
     * 1200.
     */
    private val bootOffset: Long = systemClock.now() - SystemClock.elapsedRealtime()
    override fun now(): Long {
        return bootOffset + SystemClock.elapsedRealtime()
    }

    override fun nowInNanos(): Long {
        return Clock.ClockDefaults.nowNanosOf(this)
    }
}
