/*
 * Implements TrackerDao with Room over episode_played_records. insert writes one record, clear
 * deletes every row, getAll returns LiveData that queries again when the table changes, and
 * loadRange reads one page. Both reads order by last_update, newest first, and turn rows into
 * records through readRecords, and the writes commit only if their statement returns without
 * throwing.
 */
package dao;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.tracker.data.TrackerDao;
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class TrackerDao_Impl implements TrackerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EpisodePlayedRecord> __insertionAdapterOfEpisodePlayedRecord;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public TrackerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpisodePlayedRecord = new EntityInsertionAdapter<EpisodePlayedRecord>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a record that collides with an existing row's key replace that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `episode_played_records` (`podcast_id`,`episode_id`,`progress`,`last_update`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, EpisodePlayedRecord value) {
        stmt.bindString(1, value.getPodcastId());
        stmt.bindString(2, value.getEpisodeId());
        stmt.bindLong(3, value.getProgress());
        stmt.bindLong(4, value.getLastUpdate());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM episode_played_records";
      }
    };
  }

  @Override
  public void insert(EpisodePlayedRecord record) {
    // Throws if this thread is inside a suspending Room transaction, where this blocking write is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEpisodePlayedRecord.insert(record);
      // Without this call, the endTransaction in finally rolls back, so an exception from insert
      // leaves the table unchanged.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared DELETE statement is acquired for this call and released in finally after the
    // transaction ends, even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<EpisodePlayedRecord>> getAll() {
    // This query object lives as long as the LiveData's callable and is released in finalize, not
    // after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM episode_played_records ORDER BY last_update DESC", 0);
    // Naming the table lets the invalidation tracker run call() again whenever
    // episode_played_records changes, and false means the read runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"episode_played_records"}, false, new Callable<List<EpisodePlayedRecord>>() {
      @Override
      public List<EpisodePlayedRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readRecords(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<EpisodePlayedRecord> loadRange(int offset, int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM episode_played_records ORDER BY last_update DESC LIMIT ? OFFSET ?", 2);
    // Arguments bind in SQL order, limit and then offset, so offset 20 with limit 10 returns rows
    // 21 to 30 of the newest-first order.
    _statement.bindLong(1, limit);
    _statement.bindLong(2, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readRecords(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static List<EpisodePlayedRecord> readRecords(Cursor _cursor) {
    // Columns are found by name, so a missing column throws IllegalArgumentException instead of
    // reading the wrong index.
    final int _podcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "podcast_id");
    final int _episodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
    final int _progress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
    final int _lastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
    final List<EpisodePlayedRecord> _result = new ArrayList<EpisodePlayedRecord>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      _result.add(new EpisodePlayedRecord(_cursor.getString(_podcastId), _cursor.getString(_episodeId),
          _cursor.getLong(_progress), _cursor.getLong(_lastUpdate)));
    }
    return _result;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
