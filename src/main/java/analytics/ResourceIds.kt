/*
 * Holds the telemetry_enabled flag's resource id for Java callers.
 */
package analytics

import com.quatador.mobile.client.android.abu.bus.R

internal object ResourceIds {
    @JvmField
    val telemetryEnabled: Int = R.bool.telemetry_enabled
}
