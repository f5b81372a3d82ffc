/*
 * A hand-written Room DAO for the FollowDbItem table. Reads go through select, which runs a bound
 * query, turns each cursor row into a FollowDbItem with read and hands the list to a transform.
 * One-off reads run through CoroutinesRoom, while observed reads become LiveData that re-runs when
 * the table changes. Writes go through the insertion adapter or through update, each inside a
 * transaction, and type, follow state and notification frequency are stored as strings through
 * FollowDbConverters.
 */
package app.follow

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query as dbQuery
import androidx.sqlite.db.SupportSQLiteStatement
import app.following.FollowableType
import java.util.concurrent.Callable

/**
 * The FollowDbItem table's queries, as FollowDbItemDao declares them.
 */
class FollowDaoImpl(private val db: RoomDatabase) : FollowDbItemDao {

    /**
     * One converter instance serves both directions, so the strings written on insert are the ones
     * its to-methods parse back on read.
     */
    private val converters = FollowDbConverters()

    private val insertion = object : EntityInsertionAdapter<FollowDbItem>(db) {
        // OR REPLACE makes an insert that conflicts with an existing row overwrite that row
        // instead of failing.
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `FollowDbItem` (`id`,`type`,`displayName`,`alias`,`imageUrl`,`count`,`isFollowed`,`notificationFrequency`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?)"

        // Indexes start at 1 and follow the column order of the statement above.
        override fun bind(statement: SupportSQLiteStatement, entity: FollowDbItem) {
            statement.bindString(1, entity.id)
            statement.bindString(2, converters.typeToString(entity.type))
            // bindString returns Unit, which is not null, so the elvis calls bindNull only when
            // the field itself is null. The same holds for the next two columns.
            entity.displayName?.let { statement.bindString(3, it) } ?: statement.bindNull(3)
            entity.alias?.let { statement.bindString(4, it) } ?: statement.bindNull(4)
            entity.imageUrl?.let { statement.bindString(5, it) } ?: statement.bindNull(5)
            statement.bindLong(6, entity.count.toLong())
            statement.bindString(7, converters.followStateToString(entity.isFollowed))
            statement.bindString(8, converters.notificationFrequencyToString(entity.notificationFrequency))
            statement.bindLong(9, entity.updateTime)
        }
    }

    /**
     * Each column index is looked up by name once, so the column order of SELECT * does not
     * matter. A missing column throws.
     */
    private fun read(cursor: Cursor): List<FollowDbItem> {
        val id = getColumnIndexOrThrow(cursor, "id")
        val type = getColumnIndexOrThrow(cursor, "type")
        val displayName = getColumnIndexOrThrow(cursor, "displayName")
        val alias = getColumnIndexOrThrow(cursor, "alias")
        val imageUrl = getColumnIndexOrThrow(cursor, "imageUrl")
        val count = getColumnIndexOrThrow(cursor, "count")
        val isFollowed = getColumnIndexOrThrow(cursor, "isFollowed")
        val frequency = getColumnIndexOrThrow(cursor, "notificationFrequency")
        val updateTime = getColumnIndexOrThrow(cursor, "updateTime")
        // Sized from the row count. The loop starts from the cursor's current position, so the
        // cursor must still sit before the first row.
        val items = ArrayList<FollowDbItem>(cursor.count)
        while (cursor.moveToNext()) {
            // NULL in displayName, alias or imageUrl comes back as null, while the other columns
            // are read directly.
            items.add(
                FollowDbItem(
                    cursor.getString(id),
                    converters.toType(cursor.getString(type)),
                    if (cursor.isNull(displayName)) null else cursor.getString(displayName),
                    if (cursor.isNull(alias)) null else cursor.getString(alias),
                    if (cursor.isNull(imageUrl)) null else cursor.getString(imageUrl),
                    cursor.getInt(count),
                    converters.toFollowState(cursor.getString(isFollowed)),
                    converters.toNotificationFrequency(cursor.getString(frequency)),
                    cursor.getLong(updateTime)
                )
            )
        }
        return items
    }

    /**
     * Binds the args in order to slots starting at 1: Long and Int as integers, anything else as
     * its string form. In observeItems, for example, type binds as a string and limit as a long.
     */
    private fun query(sql: String, vararg args: Any): RoomSQLiteQuery {
        val query = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, arg ->
            when (arg) {
                is Long -> query.bindLong(i + 1, arg)
                is Int -> query.bindLong(i + 1, arg.toLong())
                else -> query.bindString(i + 1, arg.toString())
            }
        }
        return query
    }

    /**
     * Wrapping the read in a Callable lets the same query run once through CoroutinesRoom or
     * repeatedly as LiveData. The cursor is closed even if transform throws.
     */
    private fun <T> select(query: RoomSQLiteQuery, transform: (List<FollowDbItem>) -> T): Callable<T> = Callable {
        val cursor = dbQuery(db, query, false, null)
        try {
            transform(read(cursor))
        } finally {
            cursor.close()
        }
    }

    /**
     * Only Long binds as a number here; every other arg, Int included, binds as its string form.
     */
    private suspend fun update(sql: String, vararg args: Any) {
        // Passing true runs the Callable as a transaction through Room's coroutine support.
        CoroutinesRoom.execute(db, true, Callable {
            val statement = db.compileStatement(sql)
            args.forEachIndexed { i, arg ->
                when (arg) {
                    is Long -> statement.bindLong(i + 1, arg)
                    else -> statement.bindString(i + 1, arg.toString())
                }
            }
            // Changes commit only if executeUpdateDelete returns normally. On an exception,
            // endTransaction rolls them back, and the statement is closed either way.
            db.beginTransaction()
            try {
                statement.executeUpdateDelete()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                statement.close()
            }
        })
    }

    override suspend fun getItem(id: String, type: FollowableType): FollowDbItem? {
        // LIMIT 1 with firstOrNull gives null when no row has this id and type.
        val query = query("SELECT * FROM FollowDbItem WHERE id = ? AND type = ? LIMIT 1", id, converters.typeToString(type))
        return CoroutinesRoom.execute(db, false, createCancellationSignal(), select(query) { it.firstOrNull() })
    }

    override fun observeItems(limit: Int, type: FollowableType): LiveData<List<FollowDbItem>> {
        // limit binds as a number. The LiveData runs the select again whenever the FollowDbItem
        // table is invalidated.
        val query = query("SELECT * FROM FollowDbItem WHERE type = ? LIMIT ?", converters.typeToString(type), limit)
        return db.invalidationTracker.createLiveData(arrayOf("FollowDbItem"), false, select(query) { it })
    }

    override fun observeItem(id: String, type: FollowableType): LiveData<FollowDbItem?> {
        val query = query("SELECT * FROM FollowDbItem WHERE id = ? AND type = ? LIMIT 1", id, converters.typeToString(type))
        return db.invalidationTracker.createLiveData(arrayOf("FollowDbItem"), false, select(query) { it.firstOrNull() })
    }

    override suspend fun insert(item: FollowDbItem) {
        // Because of OR REPLACE, a row that conflicts with the item is replaced.
        CoroutinesRoom.execute(db, true, Callable { db.runInTransaction(Runnable { insertion.insert(item) }) })
    }

    override suspend fun insertAll(vararg items: FollowDbItem) {
        // All items go in one transaction, so a failure partway leaves none of them written.
        CoroutinesRoom.execute(db, true, Callable { db.runInTransaction(Runnable { insertion.insert(items) }) })
    }

    /**
     * Writes the literal TRUE directly rather than going through the converter, and sets
     * updateTime. When no row matches, nothing changes and no row is inserted.
     */
    override suspend fun follow(id: String, type: FollowableType, time: Long) =
        update("UPDATE FollowDbItem SET isFollowed = 'TRUE', updateTime = ? WHERE id = ? AND type = ?", time, id, converters.typeToString(type))

    override suspend fun unfollow(id: String, type: FollowableType, time: Long) =
        update("UPDATE FollowDbItem SET isFollowed = 'FALSE', updateTime = ? WHERE id = ? AND type = ?", time, id, converters.typeToString(type))

    /**
     * Empties the table, with nothing to bind.
     */
    override suspend fun deleteAll() = update("DELETE FROM FollowDbItem")

    override suspend fun deleteByTypes(types: List<FollowableType>) {
        // One placeholder per type, so two types give IN (?,?). An empty list gives IN (), which
        // SQLite reads as an empty set, so nothing is deleted.
        val placeholders = types.joinToString(",") { "?" }
        update("DELETE FROM FollowDbItem WHERE type IN ($placeholders)", *types.map { converters.typeToString(it) }.toTypedArray())
    }

    companion object {
        /**
         * Returns no classes, since the converters are created directly in this class.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
