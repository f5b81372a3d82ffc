/*
 * Reason codes, each carrying a fixed priority number; several share 2.
 */
package analytics

enum class ReasonCode(@JvmField val priority: Int) {
    PERSONALIZATION(2),
    PUSH_NOTIFICATION(2),
    TELEMETRY(8),
    ALWAYS_YI13N(2),
    USER_ANALYTICS(3)
}
