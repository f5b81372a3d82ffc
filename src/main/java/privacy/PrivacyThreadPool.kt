/*
 * Runs background work on one lazily created, process-wide scheduled pool. The pool has
 * availableProcessors() + 1 core threads, named "PrivacyThreadPoolUtil-" plus a counter. execute
 * goes through getInstance, which uses double-checked locking on the volatile currentInstance so
 * that only one pool is built. Exceptions thrown during submission, such as a rejection, are
 * logged through PrivacyUtils.logError rather than thrown to the caller.
 */
package privacy

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class PrivacyThreadPool {
    private val executor: ExecutorService

    companion object {
        @Volatile
        private var currentInstance: PrivacyThreadPool? = null
        private var threadCount: Int = 0

        @JvmStatic
        private fun newThread(runnable: java.lang.Runnable): Thread {
            val builder = StringBuilder("PrivacyThreadPoolUtil-")
            // The counter is guarded by the companion lock; the post-increment numbers the first
            // thread 0, then 1, and so on.
            val i = synchronized(this) { threadCount++ }

            builder.append(i)
            return Thread(runnable, builder.toString())
        }

        fun execute(runnable: java.lang.Runnable) {
            try {
                getInstance().executor.execute(runnable)
            } catch (exc: Exception) {
                PrivacyUtils.logError(exc)
            }
        }

        fun getInstance(): PrivacyThreadPool {
            // The lock-free fast path after creation; the volatile read guarantees a fully
            // constructed pool is seen.
            currentInstance?.let { return it }
            synchronized(this) {
                val threadPool: PrivacyThreadPool?

                threadPool = currentInstance
                if (threadPool == null) {
                    return PrivacyThreadPool().also { currentInstance = it }
                } else return threadPool
            }
        }
    }

    init {
        val factory: ThreadFactory = ThreadFactory { runnable: java.lang.Runnable ->
            newThread(runnable)
        }
        // On a 4-core device this creates 5 core threads.
        val executorService: ExecutorService = Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors() + 1,
            factory
        )

        executor = executorService
    }
}
