/*
 * Exposes the device brand and model as read-only strings for implementers to supply.
 */
package device.info

interface BuildInfo {

    val brand: String

    val model: String
}
