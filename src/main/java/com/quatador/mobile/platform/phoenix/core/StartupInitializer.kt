/*
 * Runs the registration task at most once for the shared instance, which getInstance creates
 * lazily on first use.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

class StartupInitializer {
    private val initTask = DcrRegistrationTask()
    private val initialized = AtomicBoolean(false)

    /**
     * Runs the initialization task on the first call only.
     */
    fun start(context: Context) {
        // getAndSet flips the flag atomically, so only the first caller runs the task and any
        // later or concurrent caller returns.
        if (initialized.getAndSet(true)) {
            return
        }
        initTask.execute(context)
    }

    companion object {
        private var instance: StartupInitializer? = null

        @JvmStatic
        fun getInstance(): StartupInitializer {
            // Reads the field without the lock first, then checks again inside the lock before
            // creating and storing a new instance.
            var result = instance
            if (result == null) {
                synchronized(this) {
                    result = instance
                    if (result == null) {
                        result = StartupInitializer()
                        instance = result
                    }
                }
            }
            return result!!
        }
    }
}
