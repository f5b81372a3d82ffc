/*
 * Sends throwables to CrashLogger, either at once on the caller's thread or, from the main thread,
 * after a delay and on a two-thread background pool.
 */
package app.report

import android.os.Handler
import android.os.Looper
import crashlog.CrashLogger
import java.util.concurrent.Executors

object ErrorReporter {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2)

    private fun reportInBackground(e:Throwable){
        executor.submit {
            reportNow(e)
        }
    }

    private fun reportNow(e:Throwable){
        report(e)
    }


    fun reportDelayed(e: Throwable, delayMills: Long) {
        val isMain = Looper.getMainLooper() === Looper.myLooper()
        // Off the main thread the delay is ignored and reporting runs synchronously; a negative
        // delay becomes zero.
        if (isMain) {
            val delay = delayMills.coerceAtLeast(0)
            mainHandler.postDelayed({
                reportInBackground(e)
            }, delay)
        } else {
            report(e)
        }
    }


    fun report(e: Throwable) {
        CrashLogger.logException(e)
    }
}
