/*
 * An open Application subclass that other application classes can extend; it adds nothing of its
 * own.
 */
package base

import android.app.Application

open class CoreApplication : Application()
