/*
 * Child fragment with no layout of its own, shown for the ENTRY search state.
 */
package search

import androidx.fragment.app.Fragment

class EntryFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        isVisible
    }
}
