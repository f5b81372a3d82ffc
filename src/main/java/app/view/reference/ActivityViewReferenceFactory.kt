/*
 * Creates references that are cleared when the given activity's lifecycle is destroyed.
 */
package app.view.reference

import androidx.appcompat.app.AppCompatActivity

class ActivityViewReferenceFactory<T>(private val activity: AppCompatActivity) : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return LifecycleViewReference(activity.lifecycle)
    }
}
