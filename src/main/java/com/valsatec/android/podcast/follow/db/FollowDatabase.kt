/*
 * Room database that exposes the follow item DAO.
 */
package com.valsatec.android.podcast.follow.db

import androidx.room.RoomDatabase
import app.follow.FollowDbItemDao

abstract class FollowDatabase : RoomDatabase() {
    abstract fun getFollowDao(): FollowDbItemDao
}
