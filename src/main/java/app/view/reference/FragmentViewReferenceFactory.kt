/*
 * Creates references tied to the given fragment's view lifecycle rather than to the fragment.
 */
package app.view.reference

import androidx.fragment.app.Fragment

class FragmentViewReferenceFactory<T>(private val fragment: Fragment) : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return FragmentLifecycleViewReference(fragment)
    }
}
