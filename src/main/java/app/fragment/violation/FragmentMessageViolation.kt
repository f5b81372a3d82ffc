/*
 * Abstract subtype of FragmentViolation that passes the fragment and optional message straight
 * through.
 */
package app.fragment.violation

import androidx.fragment.app.Fragment

@Suppress("ConstructorParameterNaming")
abstract class FragmentMessageViolation(fragment: Fragment, message: String? = null)
    : FragmentViolation(fragment, message)
