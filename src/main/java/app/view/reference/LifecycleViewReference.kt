/*
 * Clears its value when the given lifecycle reaches ON_DESTROY, and registers itself as an
 * observer as soon as it is constructed.
 */
package app.view.reference

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class LifecycleViewReference<T>(lifecycle: Lifecycle) : ViewReference<T>(), LifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clear()
    }
}
