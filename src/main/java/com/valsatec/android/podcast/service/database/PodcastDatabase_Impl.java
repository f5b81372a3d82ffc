package com.valsatec.android.podcast.service.database;

import U1.v_2;

import Z1.g_2;
import Z1.h_2;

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
  private volatile TrackerDao playRecordDao;

  @Override
  public TrackerDao podcastDao() {
    if (playRecordDao != null) {
      return playRecordDao;
    } else {
      // The second null check under the lock makes concurrent first calls share a single
      // TrackerDao_Impl.
      synchronized(this) {
        if(playRecordDao == null) {
          playRecordDao = new TrackerDao_Impl(this);
        }
        return playRecordDao;
      }
    }
  }

  @Override
  protected InvalidationTracker g() {
    // No shadow tables or views, so only episode_played_records is tracked.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "episode_played_records");
  }

  @Override
  protected h_2 h(U1.h_2 configuration) {
    v_2 _openCallback = new v_2(configuration, new v_2.b_2(1) {
      @Override
      public void a(g_2 db) {
        res.ids.I("CREATE TABLE IF NOT EXISTS `episode_played_records` (`podcast_id` TEXT NOT NULL, `episode_id` TEXT NOT NULL, `progress` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`podcast_id`, `episode_id`))");
        res.ids.I("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        res.ids.I("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa61eeca82455ae604f91fcec277a589')");
      }

      @Override
      public void b(g_2 db) {
        // Only the data table is dropped here; room_master_table is left in place.
        res.ids.I("DROP TABLE IF EXISTS `episode_played_records`");
        if (PodcastDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.h.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.h.get(_i).b(db);
          }
        }
      }

      @Override
      public void c(g_2 db) {
        if (PodcastDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.h.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.h.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(g_2 db) {
        // The field is set before x and the callbacks run, so they all see this db.
        PodcastDatabase_Impl.this.a = db;
        PodcastDatabase_Impl.this.x(db);
        if (PodcastDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = PodcastDatabase_Impl.this.h.size(); _i < _size; _i++) {
            PodcastDatabase_Impl.this.h.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(g_2 db) {
      }

      @Override
      public void f(g_2 db) {
        W1.b_2.b(db);
      }

      @Override
      public v_2.c_2 g(g_2 db) {
        HashMap<String, W1.e_2.a_2> _columnsEpisodePlayedRecords = new HashMap<>(4);
        _columnsEpisodePlayedRecords.put("podcast_id", new W1.e_2.a_2("podcast_id", "TEXT", true, 1, null, 1));
        _columnsEpisodePlayedRecords.put("episode_id", new W1.e_2.a_2("episode_id", "TEXT", true, 2, null, 1));
        _columnsEpisodePlayedRecords.put("progress", new W1.e_2.a_2("progress", "INTEGER", true, 0, null, 1));
        _columnsEpisodePlayedRecords.put("last_update", new W1.e_2.a_2("last_update", "INTEGER", true, 0, null, 1));
        HashSet<W1.e_2.c_2> _foreignKeysEpisodePlayedRecords = new HashSet<>(0);
        HashSet<W1.e_2.e_3> _indicesEpisodePlayedRecords = new HashSet<>(0);
        W1.e_2 _infoEpisodePlayedRecords = new W1.e_2("episode_played_records", _columnsEpisodePlayedRecords, _foreignKeysEpisodePlayedRecords, _indicesEpisodePlayedRecords);
        W1.e_2 _existingEpisodePlayedRecords = W1.e_2.a(db, "episode_played_records");
        // Any difference in columns, keys or indices returns false with both the expected and the
        // found layout in the message.
        if (! _infoEpisodePlayedRecords.equals(_existingEpisodePlayedRecords)) {
          return new v_2.c_2(false, "episode_played_records(com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord).\n"
                  + " Expected:\n" + _infoEpisodePlayedRecords + "\n"
                  + " Found:\n" + _existingEpisodePlayedRecords);
        }
        return new v_2.c_2(true, null);
      }
    }, "fa61eeca82455ae604f91fcec277a589", "f8e4b05d68fd642e094ccda466f27b5c");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .d(configuration.b)
        .c(_openCallback)
        .b();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<V1.b_2> j(
      Map<Class<? extends V1.a_2>, V1.a_2> autoMigrationSpecs) {
    // No auto migrations are defined, so this list and the spec set below are always empty.
    return new ArrayList<V1.b_2>();
  }

  @Override
  public Set<Class<? extends V1.a_2>> p() {
    final HashSet<Class<? extends V1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends V1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TrackerDao.class, TrackerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
