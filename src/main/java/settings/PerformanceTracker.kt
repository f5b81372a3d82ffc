package settings

import android.os.SystemClock
import android.util.Log

/** Measures how long named traces take, from start to stop, and logs it. */
object PerformanceTracker {
    enum class Trace {
        ROUTE_PAGER_DISPLAY,
    }

    private val started = mutableMapOf<Trace, Long>()

    fun start(trace: Trace) {
        started[trace] = SystemClock.elapsedRealtime()
    }

    fun stop(trace: Trace) {
        val begin = started.remove(trace) ?: return
        Log.d("PerformanceTracker", "$trace took ${SystemClock.elapsedRealtime() - begin} ms")
    }
}
