/*
 * Single-callback contract a caller implements to react to a dismissal.
 */
package app.util3

interface DismissListener {
    fun onDismiss()
}
