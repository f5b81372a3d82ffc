/*
 * Holds the fragment a violation concerns and passes the message to RuntimeException.
 */
package app.fragment.violation

import androidx.fragment.app.Fragment

@Suppress("ConstructorParameterNaming")
abstract class FragmentViolation(val fragment: Fragment, message: String? = null)
    : RuntimeException(message)
