/*
 * Abstract Room database whose only member returns a TrackerDao.
 */
package com.valsatec.android.podcast.service.database

import androidx.room.RoomDatabase
import app.tracker.data.TrackerDao

abstract class PodcastDatabase : RoomDatabase() {

    abstract fun podcastDao(): TrackerDao

}
