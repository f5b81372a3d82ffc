/*
 * Exposes two read-only strings, nativeCpuName and nativeEgl, for implementers to supply.
 */
package device.info

interface NativeInfo {

    val nativeCpuName: String

    val nativeEgl: String
}
