package com.valsatec.android.podcast.service.database

import androidx.room.RoomDatabase as s_2
import app.tracker.data.TrackerDao

abstract class PodcastDatabase : s_2() {

    /**
     * Returns a TrackerDao despite its name; concrete subclasses must implement it.
     */
    abstract fun podcastDao(): TrackerDao

}
