package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The ratings given to one question for a route's path, one histogram per time of day;
 * currentRatingIndex is the histogram of the current time.
 */
@Parcelize
data class GarlaDexResponse(
    val isDisplay: Boolean?,
    val currentRatingIndex: Int?,
    val ratingHistograms: List<RatingHistograms>?,
) : Parcelable {

    @Parcelize
    data class RatingHistograms(
        val alias: String?,
        val isDisplay: Boolean?,
        val count: Int?,
        val histogram: List<Histogram>?,
    ) : Parcelable {

        @Parcelize
        data class Histogram(
            val ratingValue: Int?,
            val count: Int?,
        ) : Parcelable
    }
}

/** The rating value with the most votes; the first one on a tie, null for an empty histogram. */
fun List<GarlaDexResponse.RatingHistograms.Histogram>.getMostVotedOption(): Int? =
    maxByOrNull { it.count ?: 0 }?.ratingValue
