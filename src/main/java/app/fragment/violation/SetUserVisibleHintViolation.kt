package app.fragment.violation

import androidx.fragment.app.Fragment

/**
 * Violation that occurs when the user visible hint of a fragment is set.
 *
 * @property userVisibleHint The user visible hint that was set.
 * */
class SetUserVisibleHintViolation(fragment: Fragment, private val userVisibleHint: Boolean)
    : FragmentViolation(fragment,
        "Attempting to set user visible hint to $userVisibleHint for fragment $fragment")
