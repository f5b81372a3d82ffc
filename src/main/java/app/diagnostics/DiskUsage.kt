/*
 * Pairs app disk usage with free device disk, either of which may be null.
 */
package app.diagnostics

data class DiskUsage(val appDiskUsage: Long?, val deviceDiskFree: Long?)
