/*
 * Gives Room the concrete schema and wiring behind RecordDatabase. The open helper's delegate
 * creates the xty_records table, validates an existing file against the expected columns and
 * relays create, open and destructive-migration events to registered callbacks. The invalidation
 * tracker and the lazily created DAO sit on top of that helper. The CREATE statement, the
 * validation map in onValidateSchema and the identity hash must change together, because Room
 * compares the stored hash and table shape with these on open.
 */
package com.prinorix.xintongyun.record.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Room 2.6's companion of RecordDatabase, in its generated form (room-compiler is not run). */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDatabase_Impl extends RecordDatabase {
  // Cached DAO; volatile for the double-checked creation in recordDao.
  private volatile RecordDao _recordDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version and must match version = 1 on @Database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types follow RecordEntity: booleans and primitives become INTEGER NOT NULL,
        // Strings are nullable TEXT, and autoGenerate gives localId AUTOINCREMENT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `xty_records` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `noteId` TEXT, `filePath` TEXT, `durationMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `type` INTEGER NOT NULL, `uploadedClipCount` INTEGER NOT NULL, `sealedClipCount` INTEGER NOT NULL, `recordingCompleted` INTEGER NOT NULL, `clipDirectory` TEXT, `uploadStatus` TEXT, `uploadResponse` TEXT, `draftResponse` TEXT, `detailResponse` TEXT, `failureMessage` TEXT, `pollingStartedAt` INTEGER NOT NULL, `draftGenerated` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row holding the identity hash, which Room reads back on
        // later opens to detect a schema change.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8db68d64fbbf5e2da19ecde798149a20')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the only entity table, then tells each callback that the data was destroyed.
        db.execSQL("DROP TABLE IF EXISTS `xty_records`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised and before callbacks run, so both see
        // an open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Capacity 17 matches the 17 columns put below.
        final HashMap<String, TableInfo.Column> _columnsXtyRecords = new HashMap<String, TableInfo.Column>(17);
        // Only localId has primary-key position 1; every other column uses 0, meaning it is not
        // part of the key.
        _columnsXtyRecords.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("noteId", new TableInfo.Column("noteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("uploadedClipCount", new TableInfo.Column("uploadedClipCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("sealedClipCount", new TableInfo.Column("sealedClipCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("recordingCompleted", new TableInfo.Column("recordingCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("clipDirectory", new TableInfo.Column("clipDirectory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("uploadStatus", new TableInfo.Column("uploadStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("uploadResponse", new TableInfo.Column("uploadResponse", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("draftResponse", new TableInfo.Column("draftResponse", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("detailResponse", new TableInfo.Column("detailResponse", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("failureMessage", new TableInfo.Column("failureMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("pollingStartedAt", new TableInfo.Column("pollingStartedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsXtyRecords.put("draftGenerated", new TableInfo.Column("draftGenerated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysXtyRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesXtyRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoXtyRecords = new TableInfo("xty_records", _columnsXtyRecords, _foreignKeysXtyRecords, _indicesXtyRecords);
        // Reads the table's actual shape from the open file. equals compares columns, foreign keys
        // and indices, so any extra, missing or retyped column fails validation.
        final TableInfo _existingXtyRecords = TableInfo.read(db, "xty_records");
        if (!_infoXtyRecords.equals(_existingXtyRecords)) {
          // The message lists the expected and found shapes. Room fails the open with it rather
          // than using a table that does not match RecordEntity.
          return new RoomOpenHelper.ValidationResult(false, "xty_records(com.prinorix.xintongyun.record.data.RecordEntity).\n"
                  + " Expected:\n" + _infoXtyRecords + "\n"
                  + " Found:\n" + _existingXtyRecords);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8db68d64fbbf5e2da19ecde798149a20", "8db68d64fbbf5e2da19ecde798149a20");
    // The helper opens the file named in config, which is the name given to Room.databaseBuilder,
    // and routes its lifecycle through the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so the tracker watches only xty_records and observers
    // fire on writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "xty_records");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `xty_records`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends before the checkpoint so the delete is committed to the WAL first.
      // The checkpoint then moves it into the main file so VACUUM can shrink it.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // RecordDao is the only DAO, so it is the only key in the map.
    _typeConvertersMap.put(RecordDao.class, RecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist, so both this set and the list below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RecordDao recordDao() {
    // Fast path with no lock once the DAO exists; the synchronized block is entered only while it
    // is still null.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }
}
