/*
 * Maps the FLAG_DEBUGGABLE bit of the given ApplicationInfo to a build environment: DEV when the
 * bit is set, otherwise PROD, so UNKNOWN is never chosen here.
 */
package app.diagnostics

import android.content.pm.ApplicationInfo
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

class AppBuildInfo(appInfo: ApplicationInfo) {
    private val debuggable: Boolean = appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val environment = if (debuggable) BuildEnvironment.DEV else BuildEnvironment.PROD
    val isDebuggable get() = debuggable

    @JsonClass(generateAdapter = false)
    enum class BuildEnvironment(
        val value: String,
    ) {
        @Json(name = "dev")
        DEV("dev"),

        @Json(name = "prod")
        PROD("prod"),

        /**
         * Unlike dev and prod, this constant is serialized in upper case.
         */
        @Json(name = "UNKNOWN")
        UNKNOWN("UNKNOWN"),
    }
}
