/*
 * Exposes analytics entry points whose bodies do nothing; createInterceptor returns null, so
 * callers must accept a missing interceptor.
 */
package app.analytics

import android.app.Application
import okhttp3.Interceptor

object Analytics2 {
    fun initialize(application: Application) {}

    fun trackEvent(
        eventName: String,
        data: Map<String, Any>?,
        async: Boolean,
        eventTrigger: String,
        eventType: String,
        timestamp: Long
    ) {
    }

    fun createInterceptor(): Interceptor? {
        return null
    }
}
