/*
 * Turns up to six optional no-argument lambdas into a DefaultLifecycleObserver, so a caller can
 * react to lifecycle events without writing a subclass. Each override first calls the interface's
 * default method and then runs the matching lambda if one was passed. A null callback makes that
 * event do nothing.
 */
package com.quatador.mobile.client.android.abu.bus.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Utility class for process lifecycle event callbacks.
 * Invokes the matching optional callback for each lifecycle event.
 */
class ProcessLifecycleCallbacks(
    private val createCallback: (() -> Unit)? = null,
    private val startCallback: (() -> Unit)? = null,
    private val resumeCallback: (() -> Unit)? = null,
    private val pauseCallback: (() -> Unit)? = null,
    private val stopCallback: (() -> Unit)? = null,
    private val destroyCallback: (() -> Unit)? = null
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        createCallback?.invoke()
    }

    /**
     * Each lambda runs after super, on whatever thread the lifecycle delivers the event on. Any
     * exception a lambda throws propagates out of the observer.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        destroyCallback?.invoke()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        pauseCallback?.invoke()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        resumeCallback?.invoke()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        startCallback?.invoke()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        stopCallback?.invoke()
    }
}
