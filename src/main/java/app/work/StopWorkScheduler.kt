package app.work

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken as A_2
import androidx.work.impl.WorkLauncher as N_2
import java.util.concurrent.TimeUnit

/**
 * The default timeout is 90 minutes, which is 5,400,000 ms, before a scheduled stop runs.
 */
class StopWorkScheduler(private val runnableScheduler: RunnableScheduler,
                        private val launcher: N_2,
                        private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90L)
) {
    private val lock = Any()
    private val runnables = linkedMapOf<A_2, Runnable>()

    private fun stopWork(token: A_2) {
        launcher.stopWorkWithReason(token, 3)
    }

    fun scheduleStop(token: A_2) {
        val r = Runnable { stopWork(token = token) }
        // A second call for the same token replaces the stored runnable, so cancelStop can only
        // cancel the latest one.
        synchronized(lock) { runnables[token] = r }
        runnableScheduler.scheduleWithDelay(timeoutMillis, r)
    }

    fun cancelStop(token: A_2) {
        val r = synchronized(lock) { runnables.remove(token) }
        r?.let { runnableScheduler.cancel(it) }
    }
}
