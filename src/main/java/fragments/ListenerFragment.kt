package fragments

import androidx.fragment.app.Fragment

/**
 * A fragment that hands its events to a listener; ToastManager sets the listener again when the
 * fragment's activity is re-attached.
 */
open class ListenerFragment : Fragment() {

    interface Listener

    var listener: Listener? = null
}
