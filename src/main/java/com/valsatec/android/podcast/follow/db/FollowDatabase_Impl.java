package com.valsatec.android.podcast.follow.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.InvalidationTracker;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import app.follow.FollowDaoImpl;
import app.follow.FollowDbItemDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one lazily built DAO; the schema below is version 1 with the single FollowDbItem table.
 */
public final class FollowDatabase_Impl extends FollowDatabase {
  private volatile FollowDbItemDao _followDbItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // The composite key lets one id appear under different types; a repeated id and type pair
        // conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FollowDbItem` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `displayName` TEXT, `alias` TEXT, `imageUrl` TEXT, `count` INTEGER NOT NULL, `isFollowed` TEXT NOT NULL, `notificationFrequency` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed id 42 with INSERT OR REPLACE keeps a single row; this hash must equal the first
        // hash passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a4a4dfabb55f913a7480923fe994b65')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Used for destructive migration: the table is dropped, then every registered callback is
        // told.
        _db.execSQL("DROP TABLE IF EXISTS `FollowDbItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialized before callbacks run, so
        // callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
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
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFollowDbItem = new HashMap<String, TableInfo.Column>(9);
        // The fourth argument is the primary key position, 1 and 2 matching PRIMARY KEY(id, type),
        // 0 elsewhere; types and not-null flags must match the CREATE TABLE or validation fails.
        _columnsFollowDbItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsFollowDbItem.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, 1));
        _columnsFollowDbItem.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsFollowDbItem.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, 1));
        _columnsFollowDbItem.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
        _columnsFollowDbItem.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
        _columnsFollowDbItem.put("isFollowed", new TableInfo.Column("isFollowed", "TEXT", true, 0, null, 1));
        _columnsFollowDbItem.put("notificationFrequency", new TableInfo.Column("notificationFrequency", "TEXT", true, 0, null, 1));
        _columnsFollowDbItem.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFollowDbItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFollowDbItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFollowDbItem = new TableInfo("FollowDbItem", _columnsFollowDbItem, _foreignKeysFollowDbItem, _indicesFollowDbItem);
        final TableInfo _existingFollowDbItem = TableInfo.read(_db, "FollowDbItem");
        // Any difference in columns, foreign keys or indices fails validation, reporting the
        // expected and found tables.
        if (! _infoFollowDbItem.equals(_existingFollowDbItem)) {
          return new RoomOpenHelper.ValidationResult(false, "FollowDbItem(com.valsatec.android.podcast.follow.db.FollowDbItem).\n"
                  + " Expected:\n" + _infoFollowDbItem + "\n"
                  + " Found:\n" + _existingFollowDbItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2a4a4dfabb55f913a7480923fe994b65", "a1e685fc95dae37218136f9b3d9dec66");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only FollowDbItem is watched for changes; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FollowDbItem");
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FollowDbItemDao.class, FollowDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public FollowDbItemDao getFollowDao() {
    // Double-checked locking on the volatile field: the fast path skips the lock, and the check
    // inside it keeps a second DAO from being built.
    if (_followDbItemDao != null) {
      return _followDbItemDao;
    } else {
      synchronized(this) {
        if(_followDbItemDao == null) {
          _followDbItemDao = new FollowDaoImpl(this);
        }
        return _followDbItemDao;
      }
    }
  }
}
