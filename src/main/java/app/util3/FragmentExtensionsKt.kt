package app.util3

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.bus.dialog.ChoiceDialogFragment

fun FragmentManager.setFragmentResultListener(
    requestKey: String,
    lifecycleOwner: LifecycleOwner,
    listener: ((Bundle) -> Unit)?
) {
    // Only positive results reach the listener; all other results are ignored.
    this.setFragmentResultListenerWithFallback(requestKey, lifecycleOwner, listener, null)
}

/**
 * Sets a fragment result listener with automatic routing:
 * - positive -> onPositive
 * - anything else -> onOther (or ignore if null)
 */
fun FragmentManager.setFragmentResultListenerWithFallback(
    requestKey: String,
    lifecycleOwner: LifecycleOwner,
    onPositive: ((Bundle) -> Unit)?, // optional action for positive result
    onOther: ((Bundle) -> Unit)? // optional fallback for negative/other results
) {
    // With both callbacks null, no listener is registered, so any listener already set for this
    // key stays in place.
    if (onPositive != null || onOther != null) {
        // Results are delivered only while lifecycleOwner is at least STARTED, and the listener is
        // removed on DESTROYED.
        this.setFragmentResultListener(requestKey, lifecycleOwner) { _, bundle ->
            if (ChoiceDialogFragment.isPositiveResult(bundle)) {
                onPositive?.invoke(bundle)
            } else {
                onOther?.invoke(bundle)
            }
        }
    }
}
