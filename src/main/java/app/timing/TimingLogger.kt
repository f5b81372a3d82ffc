package app.timing

import android.app.Application
import android.os.SystemClock
import android.os.Trace
import android.util.Log

/**
 * Start-up timing: each traced step is a system trace section and a logged duration; the
 * content-ready time and each displayed scene are logged relative to the recorded start.
 */
object TimingLogger {
    private const val TAG = "TimingLogger"

    private var startElapsed = -1L

    fun trace(name: String, action: () -> Unit) {
        val begin = SystemClock.elapsedRealtime()
        Trace.beginSection(name.take(MAX_SECTION_NAME))
        try {
            action()
        } finally {
            Trace.endSection()
            Log.d(TAG, "$name took ${SystemClock.elapsedRealtime() - begin} ms")
        }
    }

    fun recordStartupMetrics(application: Application, elapsedRealtime: Long, cpuTime: Long) {
        startElapsed = elapsedRealtime
        Log.d(TAG, "${application.packageName} started at $elapsedRealtime ms, cpu $cpuTime ms")
    }

    fun markContentReady(elapsedRealtime: Long) {
        Log.d(TAG, "content ready after ${sinceStart(elapsedRealtime)} ms")
    }

    fun logScene(elapsedRealtime: Long, scene: String) {
        Log.d(TAG, "$scene shown after ${sinceStart(elapsedRealtime)} ms")
    }

    private fun sinceStart(elapsedRealtime: Long): Long =
        if (startElapsed < 0) -1 else elapsedRealtime - startElapsed

    private const val MAX_SECTION_NAME = 127
}
