/*
 * Contract that supplies diagnostics with device info, app info and disk usage, plus a clear
 * operation.
 */
package app.diagnostics

import io.embrace.android.embracesdk.internal.payload.AppInfo
import io.embrace.android.embracesdk.internal.payload.DeviceInfo

interface DiagnosticsInfoSource {
    fun getDeviceInfo(): DeviceInfo

    fun getAppInfo(): AppInfo

    fun getDiskUsage(): DiskUsage

    fun clear()
}
