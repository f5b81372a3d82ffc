/*
 * Stops a started unit of work after a timeout, 90 minutes by default, unless it is cancelled
 * first. Each token's pending runnable is kept in a map guarded by the lock, so cancelStop can
 * find it and unschedule it.
 */
package app.work

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

class StopWorkScheduler(private val runnableScheduler: RunnableScheduler,
                        private val launcher: WorkLauncher,
                        private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90L)
) {
    private val lock = Any()
    private val runnables = linkedMapOf<StartStopToken, Runnable>()

    private fun stopWork(token: StartStopToken) {
        launcher.stopWorkWithReason(token, 3)
    }

    fun scheduleStop(token: StartStopToken) {
        val r = Runnable { stopWork(token = token) }
        synchronized(lock) { runnables[token] = r }
        runnableScheduler.scheduleWithDelay(timeoutMillis, r)
    }

    fun cancelStop(token: StartStopToken) {
        // A token that is unknown or already cancelled yields null, so nothing is cancelled.
        val r = synchronized(lock) { runnables.remove(token) }
        r?.let { runnableScheduler.cancel(it) }
    }
}
