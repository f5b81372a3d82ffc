package com.quatador.mobile.client.android.abu.bus.model.train

/**
 * One entry of the live board: a train number and its delay in minutes.
 */
data class TrainDelayInfo(
    val trainNo: String? = null,
    val delayTime: Int? = null,
)
