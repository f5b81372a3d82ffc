package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Check-in of one tree; the crumb authorises the write and is left empty for a dry run.
 */
data class DoActionPayload(val measurementId: String, val crumb: String = "")

data class DoActionResult(val completedChallengeCount: Int? = null)

/**
 * Watering succeeded when the check-in completed at least one challenge.
 */
fun isWaterSuccess(result: DoActionResult): Boolean = (result.completedChallengeCount ?: 0) > 0
