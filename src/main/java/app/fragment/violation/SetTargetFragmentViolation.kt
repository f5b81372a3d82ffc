package app.fragment.violation

import androidx.fragment.app.Fragment

/**
 * Violation that occurs when a fragment has a target fragment.
 *
 * @property targetFragment The target fragment that caused this violation.
 * @property requestCode The request code of [targetFragment].
 * */
class SetTargetFragmentViolation(fragment: Fragment,
                                 private val targetFragment: Fragment,
                                 private val requestCode: Int)
    : FragmentMessageViolation(fragment,
        "Attempting to set target fragment $targetFragment with request code $requestCode" +
        " for fragment $fragment")
