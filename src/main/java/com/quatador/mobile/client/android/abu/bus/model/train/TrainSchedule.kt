package com.quatador.mobile.client.android.abu.bus.model.train

import java.util.Date

/**
 * One page of the rail schedule service: trains running from one station to another, total being
 * the number of trains over all pages.
 */
data class TrainSchedule(
    val total: Int? = null,
    val trainTimetables: List<TrainTimetable>? = null,
) {
    data class TrainTimetable(
        val info: Info? = null,
        val fares: List<Fare>? = null,
        val originStopTime: StopTime? = null,
        val destinationStopTime: StopTime? = null,
    )

    /**
     * Flags are 1 when the service offers the feature.
     */
    data class Info(
        val trainNo: String? = null,
        val trainId: String? = null,
        val type: Name? = null,
        val typeCode: String? = null,
        val typeCodeColor: String? = null,
        val line: Int? = null,
        val suspendedFlag: Int? = null,
        val dailyFlag: Int? = null,
        val extraTrainFlag: Int? = null,
        val overNightFlag: Int? = null,
        val wheelChairFlag: Int? = null,
        val breastFeedFlag: Int? = null,
        val bikeFlag: Int? = null,
    )

    data class Name(val zh: String? = null, val en: String? = null)

    data class Fare(val ticketType: String? = null, val price: Int? = null)

    data class StopTime(
        val stationId: String? = null,
        val sequence: Int? = null,
        val arrivalTime: Date? = null,
        val departureTime: Date? = null,
    )
}
