package com.quatador.mobile.client.android.abu.bus.model

/** One rider's answer to a rating question at a stop of a route's path. */
data class GarlaDexRating(
    val questionId: Int,
    val ratingValue: Int,
    val routeKey: Int,
    val pathId: Int,
    val stopId: Int,
)
