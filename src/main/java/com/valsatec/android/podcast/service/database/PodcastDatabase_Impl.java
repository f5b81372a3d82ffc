/*
 * Implements a Room database holding one table, episode_played_records, keyed by podcast id and
 * episode id, with integer progress and last_update columns. The helper built in createOpenHelper
 * creates the tables on first open and checks the on-disk schema against the expected columns
 * during validation. On each open it stores the database handle and starts the invalidation
 * tracker before running any registered callbacks. The DAO is built lazily and shared per database
 * instance. clearAllTables empties the table in a transaction, then checkpoints and vacuums the
 * file.
 */
package com.valsatec.android.podcast.service.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.InvalidationTracker;

import app.tracker.data.TrackerDao;
import dao.TrackerDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PodcastDatabase_Impl extends PodcastDatabase {
  /**
   * Written only under the lock in podcastDao but read without it; volatile makes the fully built
   * DAO visible to other threads.
   */
  private volatile TrackerDao playRecordDao;

  @Override
  public TrackerDao podcastDao() {
    // The unlocked check skips the lock once the DAO exists, and the locked recheck stops two
    // racing threads from each building their own DAO.
    if (playRecordDao != null) {
      return playRecordDao;
    } else {
      synchronized(this) {
        if(playRecordDao == null) {
          playRecordDao = new TrackerDao_Impl(this);
        }
        return playRecordDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only episode_played_records is observed, and both maps are empty because the schema has no
    // shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "episode_played_records");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate is the schema version that this helper creates and validates
    // against.
    RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `episode_played_records` (`podcast_id` TEXT NOT NULL, `episode_id` TEXT NOT NULL, `progress` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`podcast_id`, `episode_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash string must match the first hash passed to RoomOpenHelper below. The fixed row
        // id means re-running this replaces the single row rather than adding one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa61eeca82455ae604f91fcec277a589')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `episode_played_records`");
        // mCallbacks may be null, so each callback loop checks it before iterating.
        if (PodcastDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (PodcastDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored and the tracker initialised before user callbacks run, so those
        // callbacks see a ready database.
        PodcastDatabase_Impl.this.mDatabase = db;
        PodcastDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (PodcastDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        HashMap<String, TableInfo.Column> _columnsEpisodePlayedRecords = new HashMap<>(4);
        // The fourth argument is the column's primary key position: podcast_id is 1 and episode_id
        // is 2, matching PRIMARY KEY(podcast_id, episode_id), while non-key columns use 0.
        _columnsEpisodePlayedRecords.put("podcast_id", new TableInfo.Column("podcast_id", "TEXT", true, 1, null, 1));
        _columnsEpisodePlayedRecords.put("episode_id", new TableInfo.Column("episode_id", "TEXT", true, 2, null, 1));
        _columnsEpisodePlayedRecords.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
        _columnsEpisodePlayedRecords.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, 1));
        HashSet<TableInfo.ForeignKey> _foreignKeysEpisodePlayedRecords = new HashSet<>(0);
        HashSet<TableInfo.Index> _indicesEpisodePlayedRecords = new HashSet<>(0);
        TableInfo _infoEpisodePlayedRecords = new TableInfo("episode_played_records", _columnsEpisodePlayedRecords, _foreignKeysEpisodePlayedRecords, _indicesEpisodePlayedRecords);
        TableInfo _existingEpisodePlayedRecords = TableInfo.read(db, "episode_played_records");
        // Any difference in column name, type, nullability or key position, or any foreign key or
        // index, fails validation. The message includes both the expected and the found table
        // descriptions.
        if (! _infoEpisodePlayedRecords.equals(_existingEpisodePlayedRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "episode_played_records(com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord).\n"
                  + " Expected:\n" + _infoEpisodePlayedRecords + "\n"
                  + " Found:\n" + _existingEpisodePlayedRecords);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fa61eeca82455ae604f91fcec277a589", "f8e4b05d68fd642e094ccda466f27b5c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // The work runs on the writable database and blocks the caller, so calls from the main thread
    // are rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `episode_played_records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file.
      // VACUUM runs only when no outer transaction is still open, because SQLite cannot vacuum
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so an empty list is returned and no migration specs are
    // required.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converters it requires, so Room can check that each one is
    // supplied before use.
    _typeConvertersMap.put(TrackerDao.class, TrackerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
