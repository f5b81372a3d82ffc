/*
 * Holds an episode's saved play progress and last-update time; position, positionMs and
 * progressMillis all return progress unchanged.
 */
package com.valsatec.android.podcast.service.playrecord.model

/**
 * How far an episode was played, one row of episode_played_records.
 */
data class EpisodePlayedRecord(
    val podcastId: String,
    val episodeId: String,
    val progress: Long,
    val lastUpdate: Long
) {
    val position: Long get() = progress
    val positionMs: Long get() = progress
    val progressMillis: Long get() = progress

    companion object {
        @JvmField
        val NONE = EpisodePlayedRecord("", "", 0L, 0L)

        /**
         * Returns the one shared NONE instance rather than a new record.
         */
        @JvmStatic
        fun empty(): EpisodePlayedRecord = NONE
    }
}
