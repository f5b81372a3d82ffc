/*
 * Shared helpers of the analytics code: the process name from Android P on, an error that is
 * thrown in development and logged in every other environment, and converters from a loose map to
 * telemetry key-values or params.
 */
package analytics

import android.app.Application
import android.os.Build
import app.logging.AppLogger
import app.telemetry2.TelemetryKeyValues
import telemetry.TelemetryParams

/**
 * Error and value helpers of the analytics SDK: a misuse fails fast in development and is only
 * logged elsewhere.
 */
internal object ErrorReporter {
    private const val TAG = "\$NPY"

    @JvmStatic
    fun getProcessName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null

    @JvmStatic
    fun reportError(error: RuntimeException, environment: NativeAnalytics.Environment) {
        if (environment == NativeAnalytics.Environment.DEVELOPMENT) throw error
        AppLogger.errorWithCause(TAG, error.message ?: "analytics error", error)
    }

    @JvmStatic
    fun toKeyValues(values: Map<String, Any?>?): TelemetryKeyValues {
        val keyValues = TelemetryKeyValues()
        // Null values are dropped and the rest stored as strings; a null map gives an empty
        // object.
        values?.forEach { (key, value) -> if (value != null) keyValues.set(key, value.toString()) }
        return keyValues
    }

    @JvmStatic
    fun toTelemetryParams(values: Map<String, Any?>?): TelemetryParams? {
        // Unlike toKeyValues, a null map yields null here rather than an empty object, and values
        // pass through unconverted.
        if (values == null) return null
        val params = TelemetryParams()
        values.forEach { (key, value) -> params.addPair(key, value) }
        return params
    }
}
