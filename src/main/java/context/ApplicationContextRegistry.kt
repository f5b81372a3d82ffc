/*
 * Holds weakly referenced Android contexts and returns one on demand, preferring the primary over
 * the fallback and throwing when neither is still reachable.
 */
package context

import android.content.Context
import java.lang.ref.WeakReference

object ApplicationContextRegistry {

    private var primaryContext: WeakReference<Context?>? = null
    private var fallbackContext: WeakReference<Context?>? = null

    @get:JvmName("requireApplicationContext") val applicationContext: Context
        get() {
            // Either reference may be unset or already cleared by garbage collection; each null
            // falls through to the next choice and finally to the exception.
            return primaryContext?.get() ?: fallbackContext?.get()
            ?: throw IllegalStateException("applicationContext is null, did you forget setup on Application.onCreate()? document: https://git.example/team/project/wiki/ContextRegistry")
        }

    fun getApplicationContext(): Context = applicationContext

    /**
     * Passing null clears the fallback.
     */
    fun setFallbackContext(context: WeakReference<Context?>?) {
        fallbackContext = context
    }

}
