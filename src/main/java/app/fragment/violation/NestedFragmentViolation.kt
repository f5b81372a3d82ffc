package app.fragment.violation

import androidx.fragment.app.Fragment

/**
 * Violation that occurs when a fragment is nested within the view of a parent fragment
 * without using the parent's childFragmentManager.
 *
 * @property expectedParentFragment The parent fragment which should be used
 *                                  to nest a child fragment.
 * @property containerId The view ID of the container.
 * */
class NestedFragmentViolation(fragment: Fragment,
                              private val expectedParentFragment: Fragment,
                              private val containerId: Int)
    : FragmentViolation(fragment,
        "Attempting to nest fragment $fragment within the view of parent fragment " +
        "$expectedParentFragment via container with ID $containerId" + " without " +
        "using parent's childFragmentManager")
