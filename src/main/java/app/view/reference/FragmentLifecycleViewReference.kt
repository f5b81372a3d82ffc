/*
 * Clears its value when the fragment's view is destroyed, not the fragment itself: it observes the
 * fragment's view-owner LiveData and registers itself on each new view lifecycle, so every
 * recreated view starts empty.
 */
package app.view.reference

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

class FragmentLifecycleViewReference<T>(fragment: Fragment) : ViewReference<T>(), LifecycleObserver {

    init {
        fragment.viewLifecycleOwnerLiveData.observe(fragment, Observer { viewLifecycleOwner ->
            viewLifecycleOwner.lifecycle.addObserver(this@FragmentLifecycleViewReference)
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clear()
    }
}
