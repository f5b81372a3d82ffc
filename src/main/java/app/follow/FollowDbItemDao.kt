package app.follow

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.following.FollowableType

@Dao
interface FollowDbItemDao {

    @Query(
        "SELECT * FROM FollowDbItem WHERE id = :id AND type = :type LIMIT 1"
    )
    suspend fun getItem(id: String, type: FollowableType): FollowDbItem?

    @Query(
        "SELECT * FROM FollowDbItem WHERE type = :type LIMIT :limit"
    )
    fun observeItems(limit: Int, type: FollowableType): LiveData<List<FollowDbItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: FollowDbItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg items: FollowDbItem)

    @Query("SELECT * FROM FollowDbItem WHERE id = :id AND type = :type LIMIT 1")
    fun observeItem(id: String, type: FollowableType): LiveData<FollowDbItem?>

    /**
     * The literal must equal FollowState.TRUE.name, because FollowDbConverters stores states by
     * enum name.
     */
    @Query("UPDATE FollowDbItem SET isFollowed = 'TRUE', updateTime = :time WHERE id = :id AND type = :type")
    suspend fun follow(id: String, type: FollowableType, time: Long)

    @Query("UPDATE FollowDbItem SET isFollowed = 'FALSE', updateTime = :time WHERE id = :id AND type = :type")
    suspend fun unfollow(id: String, type: FollowableType, time: Long)

    @Query("DELETE FROM FollowDbItem")
    suspend fun deleteAll()

    @Query("DELETE FROM FollowDbItem WHERE type IN (:types)")
    suspend fun deleteByTypes(types: List<FollowableType>)

    companion object ClearOutdatedTrigger {
        /**
         * Builds a trigger that, after every insert, deletes the items with a non-zero updateTime
         * older than [ttlMs] before the moment of each insert.
         */
        fun createTriggerSql(ttlMs: Long): String {
            // The cutoff is computed by SQLite on each insert. If ttlMs is 86400000 and an insert
            // runs at time T, that insert deletes rows older than T minus one day.
            val beforeTime = "(strftime('%s', 'now') * 1000 - $ttlMs)"
            return """CREATE TRIGGER clear_up_outdated_items AFTER INSERT ON FollowDbItem
                    BEGIN
                      DELETE FROM FollowDbItem WHERE updateTime > 0 AND updateTime < $beforeTime;
                    END;
            """.trimMargin()
        }
    }


    /**
     * Follows the given id and type and also returns the item's previous state (might be null if it wasn't in the DB).
     */
    @Transaction
    suspend fun followAndGetPreviousState(id: String, type: FollowableType, updateTime: Long = System.currentTimeMillis()): FollowDbItem?{
        // Read before the update, in the same transaction, so the returned row shows the old
        // state. With no matching row, follow changes nothing and null is returned.
        val item = getItem(id, type)
        follow(id, type, updateTime)
        return item
    }

    /**
     * Unfollows the given id and type and also returns the item's previous state (might be null if it wasn't in the DB).
     */
    @Transaction
    suspend fun unfollowAndGetPreviousState(id: String, type: FollowableType, updateTime: Long = System.currentTimeMillis()): FollowDbItem?{
        val item = getItem(id, type)
        unfollow(id, type, updateTime)
        return item
    }

}
