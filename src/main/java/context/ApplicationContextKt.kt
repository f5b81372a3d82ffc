/*
 * A top-level getter that returns the context held by ApplicationContextRegistry.
 */
package context

import android.content.Context

fun getApplicationContext(): Context = ApplicationContextRegistry.applicationContext
