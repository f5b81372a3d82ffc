/*
 * A single-method interface, so Kotlin callers can pass a lambda that receives the new Context.
 */
package app.context

import android.content.Context

fun interface ContextListener {
    fun onContextChanged(context: Context)
}
