package delegates

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** The activity whose content a [ViewDelegate] looks views up in; its lifecycle bounds the cache. */
class ActivityViewOwner(val activity: ComponentActivity) : LifecycleOwner {
    override val lifecycle: Lifecycle
        get() = activity.lifecycle
}
