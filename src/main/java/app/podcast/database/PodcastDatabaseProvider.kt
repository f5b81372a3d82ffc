/*
 * Lazily builds one shared Room PodcastDatabase. When the database file is first created, it
 * installs two SQLite triggers on episode_played_records. After each insert, one trigger keeps
 * only the 500 rows with the newest last_update, and the other deletes every row whose progress is
 * 1 or less. getDatabase uses double-checked locking over a volatile field, so concurrent callers
 * get the same instance.
 */
package app.podcast.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.valsatec.android.podcast.service.database.PodcastDatabase

object PodcastDatabaseProvider {
    /**
     * This is the row cap for the max-limit trigger: inserting a 501st row deletes the row with
     * the oldest last_update.
     */
    private const val EPISODE_RECORDS_COUNT = 500

    // Keeps only the most recent played records
    private val episodeRecordsMaxLimitTrigger =
        String.format(
            """CREATE TRIGGER IF NOT EXISTS episode_play_records_max_limit
               AFTER INSERT ON %s
               BEGIN
                  DELETE FROM %s WHERE ROWID NOT IN (
                     SELECT ROWID FROM %s ORDER BY %s DESC LIMIT %s
                  );
               END;""",
            "episode_played_records",
            "episode_played_records",
            "episode_played_records",
            "last_update",
            EPISODE_RECORDS_COUNT,
        )

    // Drops played records whose progress is at most 1
    private val episodeRecordsNoZeroProgressTrigger = String.format(
        """CREATE TRIGGER IF NOT EXISTS episode_play_records_no_zero_progress
               AFTER INSERT ON %s
               BEGIN
                  DELETE FROM %s WHERE %s<=1;
               END;""",
        "episode_played_records",
        "episode_played_records",
        "progress",
    )

    @Volatile
    private var database: PodcastDatabase? = null

    // region This is to create internal trigger in to our local database
    private val migrationCallback = object : RoomDatabase.Callback() {
        // Room calls this only when the file is first created, so a database that already exists
        // without these triggers does not get them from here.
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            db.execSQL(getMaxLimitTrigger())
            db.execSQL(getNoZeroProgressTrigger())
        }
    }
    // endregion

    fun getDatabase(context: Context): PodcastDatabase {
        // The second null check inside the lock stops two threads that both saw null from building
        // two separate instances.
        return database ?: synchronized(this) {
            database ?: run {
                val builder =
                    Room.databaseBuilder(
                        context.applicationContext,
                        PodcastDatabase::class.java,
                        "vz_podcast.db",
                    ).addCallback(migrationCallback)
                val instance = builder.build()
                database = instance
                instance
            }
        }
    }

    fun getMaxLimitTrigger(): String {
        return episodeRecordsMaxLimitTrigger
    }

    fun getNoZeroProgressTrigger(): String {
        return episodeRecordsNoZeroProgressTrigger
    }
}
