package delegates

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Finds the view on first read and keeps it until the owner is destroyed, so a recreated screen
 * looks it up again in its new content.
 */
class ViewDelegate<T : View>(owner: LifecycleOwner, private val find: () -> T) : ReadOnlyProperty<Any, T> {
    private var view: T? = null

    init {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) view = null
        })
    }

    override fun getValue(thisRef: Any, property: KProperty<*>): T = view ?: find().also { view = it }
}
