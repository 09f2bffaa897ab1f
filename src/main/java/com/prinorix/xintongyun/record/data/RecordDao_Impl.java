/*
 * Keeps recording rows in the `xty_records` table of a Room database and maps them to and from
 * `RecordEntity` objects. `insert`, `update` and `delete` write whole entities through adapters.
 * Five narrow writers change only a few columns each: sealed progress, duration, completion,
 * uploaded progress and upload state. All eight writers run inside their own transaction on the
 * shared `__db`. The narrow writers borrow a reusable statement and hand it back afterwards. The
 * three readers (`getAll`, `getById`, `getRecoverable`) look up column positions by name once and
 * then copy each cursor row into a new entity.
 */
package com.prinorix.xintongyun.record.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements `RecordDao` by hand-binding SQL parameters, so the position of every `?` must match
 * the order in which values are bound.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDao_Impl implements RecordDao {
  // Every statement, query and transaction in this class goes through this one database, which the
  // constructor receives.
  private final RoomDatabase __db;

  // Inserts a full entity; the SQL lists all 17 columns, and `bind` fills them in that same order.
  private final EntityInsertionAdapter<RecordEntity> __insertionAdapterOfRecordEntity;

  // Deletes by key alone; no other field of the passed entity is read.
  private final EntityDeletionOrUpdateAdapter<RecordEntity> __deletionAdapterOfRecordEntity;

  // Overwrites every column of the row that matches the entity's `localId`.
  private final EntityDeletionOrUpdateAdapter<RecordEntity> __updateAdapterOfRecordEntity;

  // This and the four statements below are each shared across calls: a method acquires it, binds
  // values, executes it and releases it, so a second caller can reuse the same compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSealedProgress;

  // Writes only `durationMs` for one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDuration;

  // Marks a row finished and writes its final count, duration, path and upload status in one step.
  private final SharedSQLiteStatement __preparedStmtOfCompleteRecording;

  // Records upload progress, clears `failureMessage` and forces the status to 'uploading'.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadedProgress;

  // Replaces the upload status and failure message together.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadState;

  // Builds the adapters and shared statements; each supplies its SQL text through `createQuery`
  // and its values through `bind` or the calling method.
  public RecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecordEntity = new EntityInsertionAdapter<RecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns a `localId` of 0 into NULL, so a new entity with the default 0 lets
        // the database choose the key, while a nonzero id is inserted as given.
        return "INSERT OR ABORT INTO `xty_records` (`localId`,`noteId`,`filePath`,`durationMs`,`createdAt`,`type`,`uploadedClipCount`,`sealedClipCount`,`recordingCompleted`,`clipDirectory`,`uploadStatus`,`uploadResponse`,`draftResponse`,`detailResponse`,`failureMessage`,`pollingStartedAt`,`draftGenerated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RecordEntity entity) {
        // Position 1 is the key; the 16 binds that follow must stay in the exact column order of
        // the INSERT text above.
        statement.bindLong(1, entity.localId);
        if (entity.noteId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.noteId);
        }
        if (entity.filePath == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.filePath);
        }
        statement.bindLong(4, entity.durationMs);
        statement.bindLong(5, entity.createdAt);
        statement.bindLong(6, entity.type);
        statement.bindLong(7, entity.uploadedClipCount);
        statement.bindLong(8, entity.sealedClipCount);
        // Booleans are stored as integers: true becomes 1 and false becomes 0.
        final int _tmp = entity.recordingCompleted ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.clipDirectory == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.clipDirectory);
        }
        if (entity.uploadStatus == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.uploadStatus);
        }
        if (entity.uploadResponse == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.uploadResponse);
        }
        if (entity.draftResponse == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.draftResponse);
        }
        if (entity.detailResponse == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.detailResponse);
        }
        if (entity.failureMessage == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.failureMessage);
        }
        // `pollingStartedAt` is bound as a plain long with no null branch, so a 0 value is stored
        // as 0, not NULL.
        statement.bindLong(16, entity.pollingStartedAt);
        // Stored as 1 or 0; `getRecoverable` filters on `draftGenerated = 0`.
        final int _tmp_1 = entity.draftGenerated ? 1 : 0;
        statement.bindLong(17, _tmp_1);
      }
    };
    this.__deletionAdapterOfRecordEntity = new EntityDeletionOrUpdateAdapter<RecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the row whose `localId` equals the entity's key is removed; a missing row deletes
        // nothing and raises no error.
        return "DELETE FROM `xty_records` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RecordEntity entity) {
        statement.bindLong(1, entity.localId);
      }
    };
    this.__updateAdapterOfRecordEntity = new EntityDeletionOrUpdateAdapter<RecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is set from the entity, including `localId` to its own value, so a partly
        // filled entity writes its nulls and zeros over the stored values.
        return "UPDATE OR ABORT `xty_records` SET `localId` = ?,`noteId` = ?,`filePath` = ?,`durationMs` = ?,`createdAt` = ?,`type` = ?,`uploadedClipCount` = ?,`sealedClipCount` = ?,`recordingCompleted` = ?,`clipDirectory` = ?,`uploadStatus` = ?,`uploadResponse` = ?,`draftResponse` = ?,`detailResponse` = ?,`failureMessage` = ?,`pollingStartedAt` = ?,`draftGenerated` = ? WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RecordEntity entity) {
        // Positions 1 to 17 follow the SET list in order, and position 18 is the WHERE key.
        statement.bindLong(1, entity.localId);
        if (entity.noteId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.noteId);
        }
        if (entity.filePath == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.filePath);
        }
        statement.bindLong(4, entity.durationMs);
        statement.bindLong(5, entity.createdAt);
        statement.bindLong(6, entity.type);
        statement.bindLong(7, entity.uploadedClipCount);
        statement.bindLong(8, entity.sealedClipCount);
        final int _tmp = entity.recordingCompleted ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.clipDirectory == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.clipDirectory);
        }
        if (entity.uploadStatus == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.uploadStatus);
        }
        if (entity.uploadResponse == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.uploadResponse);
        }
        if (entity.draftResponse == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.draftResponse);
        }
        if (entity.detailResponse == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.detailResponse);
        }
        if (entity.failureMessage == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.failureMessage);
        }
        statement.bindLong(16, entity.pollingStartedAt);
        final int _tmp_1 = entity.draftGenerated ? 1 : 0;
        statement.bindLong(17, _tmp_1);
        // The key is bound a second time for the WHERE clause. For example, an entity with
        // `localId` 7 runs `SET localId = 7, ...` and then `WHERE localId = 7`.
        statement.bindLong(18, entity.localId);
      }
    };
    this.__preparedStmtOfUpdateSealedProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sealed count and duration are written in one statement, so a reader never sees one
        // updated without the other.
        final String _query = "UPDATE xty_records SET sealedClipCount = ?, durationMs = ? WHERE localId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDuration = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Leaves `sealedClipCount` and every other column untouched.
        final String _query = "UPDATE xty_records SET durationMs = ? WHERE localId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCompleteRecording = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // recordingCompleted is set to 1. The final sealed count and duration are written in the
        // same statement, so they land together with the completion flag.
        final String _query = "UPDATE xty_records SET recordingCompleted = 1, sealedClipCount = ?, durationMs = ?, filePath = ?, uploadStatus = ? WHERE localId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUploadedProgress = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Besides the count and response, this statement sets `failureMessage` to NULL and
        // `uploadStatus` to the literal 'uploading'. Any earlier failure text is lost on each
        // progress write.
        final String _query = "UPDATE xty_records SET uploadedClipCount = ?, uploadResponse = ?, failureMessage = NULL, uploadStatus = 'uploading' WHERE localId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUploadState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both values are written exactly as passed; a null argument stores NULL.
        final String _query = "UPDATE xty_records SET uploadStatus = ?, failureMessage = ? WHERE localId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final RecordEntity entity) {
    // Blocking work is refused inside a suspending transaction; the write then runs in its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. If the statement throws, `setTransactionSuccessful` is
      // skipped, so `endTransaction` rolls the insert back and the exception reaches the caller.
      final long _result = __insertionAdapterOfRecordEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final RecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` returns the number of rows removed, and it is ignored here, so deleting an entity
      // that is not stored completes silently.
      __deletionAdapterOfRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RecordEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When no row has the entity's `localId`, nothing changes and no error is raised.
      __updateAdapterOfRecordEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSealedProgress(final long localId, final int sealedCount,
      final long durationMs) {
    // The same pattern repeats in each narrow writer: assert, acquire, bind, execute in a
    // transaction, then release in the outer `finally`.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSealedProgress.acquire();
    int _argIndex = 1;
    // Binding follows the placeholder order in the SQL, not the parameter order: `sealedCount` is
    // position 1 and `localId` is position 3.
    _stmt.bindLong(_argIndex, sealedCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, durationMs);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        // The count of affected rows is not checked, so an unknown `localId` is a silent no-op.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in `finally` returns the shared statement even when the execute or the
      // transaction fails.
      __preparedStmtOfUpdateSealedProgress.release(_stmt);
    }
  }

  @Override
  public void updateDuration(final long localId, final long durationMs) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDuration.acquire();
    int _argIndex = 1;
    // `durationMs` fills the SET placeholder, and `localId` fills the WHERE placeholder.
    _stmt.bindLong(_argIndex, durationMs);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDuration.release(_stmt);
    }
  }

  @Override
  public void completeRecording(final long localId, final int sealedCount, final long durationMs,
      final String filePath, final String uploadStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteRecording.acquire();
    int _argIndex = 1;
    // The completion flag is fixed at 1 in the SQL text itself; only the five values bound here
    // vary.
    _stmt.bindLong(_argIndex, sealedCount);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, durationMs);
    _argIndex = 3;
    // A null `filePath` clears the stored path instead of keeping the old one.
    if (filePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filePath);
    }
    _argIndex = 4;
    // A null `uploadStatus` likewise writes NULL into the column.
    if (uploadStatus == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uploadStatus);
    }
    _argIndex = 5;
    // Position 5 is the WHERE key and must stay last, to match the SQL.
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfCompleteRecording.release(_stmt);
    }
  }

  @Override
  public void updateUploadedProgress(final long localId, final int uploadedCount,
      final String uploadResponse) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadedProgress.acquire();
    int _argIndex = 1;
    // The count replaces the stored value; it is not added to it.
    _stmt.bindLong(_argIndex, uploadedCount);
    _argIndex = 2;
    // A null response writes NULL over any earlier response.
    if (uploadResponse == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uploadResponse);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateUploadedProgress.release(_stmt);
    }
  }

  @Override
  public void updateUploadState(final long localId, final String uploadStatus,
      final String failureMessage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadState.acquire();
    int _argIndex = 1;
    // Either argument may be null, and each null becomes a NULL column value.
    if (uploadStatus == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uploadStatus);
    }
    _argIndex = 2;
    if (failureMessage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, failureMessage);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, localId);
    try {
      __db.beginTransaction();
      try {
        // This writes only `uploadStatus` and `failureMessage`; the counts and the responses stay
        // as they were.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateUploadState.release(_stmt);
    }
  }

  @Override
  public List<RecordEntity> getAll() {
    // Newest rows come first because of the descending `createdAt` order; rows with equal
    // `createdAt` come back in no set order.
    final String _sql = "SELECT * FROM xty_records ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs outside a transaction, and the cursor is read fully before this method
    // returns.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop. A missing column throws here,
      // before any row is read.
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "noteId");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUploadedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedClipCount");
      final int _cursorIndexOfSealedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedClipCount");
      final int _cursorIndexOfRecordingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingCompleted");
      final int _cursorIndexOfClipDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "clipDirectory");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final int _cursorIndexOfUploadResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadResponse");
      final int _cursorIndexOfDraftResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "draftResponse");
      final int _cursorIndexOfDetailResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "detailResponse");
      final int _cursorIndexOfFailureMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "failureMessage");
      final int _cursorIndexOfPollingStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "pollingStartedAt");
      final int _cursorIndexOfDraftGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftGenerated");
      // The list is sized from the row count up front; an empty table yields an empty list, not
      // null.
      final List<RecordEntity> _result = new ArrayList<RecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RecordEntity _item;
        _item = new RecordEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        // String columns are checked for NULL first so that the entity field gets a real null.
        if (_cursor.isNull(_cursorIndexOfNoteId)) {
          _item.noteId = null;
        } else {
          _item.noteId = _cursor.getString(_cursorIndexOfNoteId);
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _item.filePath = null;
        } else {
          _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _item.durationMs = _cursor.getLong(_cursorIndexOfDurationMs);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.uploadedClipCount = _cursor.getInt(_cursorIndexOfUploadedClipCount);
        _item.sealedClipCount = _cursor.getInt(_cursorIndexOfSealedClipCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecordingCompleted);
        // Any nonzero stored value reads as true, not only 1.
        _item.recordingCompleted = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfClipDirectory)) {
          _item.clipDirectory = null;
        } else {
          _item.clipDirectory = _cursor.getString(_cursorIndexOfClipDirectory);
        }
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _item.uploadStatus = null;
        } else {
          _item.uploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        if (_cursor.isNull(_cursorIndexOfUploadResponse)) {
          _item.uploadResponse = null;
        } else {
          _item.uploadResponse = _cursor.getString(_cursorIndexOfUploadResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDraftResponse)) {
          _item.draftResponse = null;
        } else {
          _item.draftResponse = _cursor.getString(_cursorIndexOfDraftResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDetailResponse)) {
          _item.detailResponse = null;
        } else {
          _item.detailResponse = _cursor.getString(_cursorIndexOfDetailResponse);
        }
        if (_cursor.isNull(_cursorIndexOfFailureMessage)) {
          _item.failureMessage = null;
        } else {
          _item.failureMessage = _cursor.getString(_cursorIndexOfFailureMessage);
        }
        // Read with `getLong` and no NULL check, matching the way `bind` writes it as a plain
        // long.
        _item.pollingStartedAt = _cursor.getLong(_cursorIndexOfPollingStartedAt);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDraftGenerated);
        _item.draftGenerated = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even if the mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecordEntity getById(final long localId) {
    // `LIMIT 1` lets the query stop after the first match.
    final String _sql = "SELECT * FROM xty_records WHERE localId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is the key; `acquire` was told to expect one argument.
    _statement.bindLong(_argIndex, localId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "noteId");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUploadedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedClipCount");
      final int _cursorIndexOfSealedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedClipCount");
      final int _cursorIndexOfRecordingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingCompleted");
      final int _cursorIndexOfClipDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "clipDirectory");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final int _cursorIndexOfUploadResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadResponse");
      final int _cursorIndexOfDraftResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "draftResponse");
      final int _cursorIndexOfDetailResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "detailResponse");
      final int _cursorIndexOfFailureMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "failureMessage");
      final int _cursorIndexOfPollingStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "pollingStartedAt");
      final int _cursorIndexOfDraftGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftGenerated");
      final RecordEntity _result;
      // An empty cursor means no row has this key.
      if (_cursor.moveToFirst()) {
        _result = new RecordEntity();
        _result.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfNoteId)) {
          _result.noteId = null;
        } else {
          _result.noteId = _cursor.getString(_cursorIndexOfNoteId);
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _result.filePath = null;
        } else {
          _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _result.durationMs = _cursor.getLong(_cursorIndexOfDurationMs);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.uploadedClipCount = _cursor.getInt(_cursorIndexOfUploadedClipCount);
        _result.sealedClipCount = _cursor.getInt(_cursorIndexOfSealedClipCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecordingCompleted);
        _result.recordingCompleted = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfClipDirectory)) {
          _result.clipDirectory = null;
        } else {
          _result.clipDirectory = _cursor.getString(_cursorIndexOfClipDirectory);
        }
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _result.uploadStatus = null;
        } else {
          _result.uploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        if (_cursor.isNull(_cursorIndexOfUploadResponse)) {
          _result.uploadResponse = null;
        } else {
          _result.uploadResponse = _cursor.getString(_cursorIndexOfUploadResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDraftResponse)) {
          _result.draftResponse = null;
        } else {
          _result.draftResponse = _cursor.getString(_cursorIndexOfDraftResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDetailResponse)) {
          _result.detailResponse = null;
        } else {
          _result.detailResponse = _cursor.getString(_cursorIndexOfDetailResponse);
        }
        if (_cursor.isNull(_cursorIndexOfFailureMessage)) {
          _result.failureMessage = null;
        } else {
          _result.failureMessage = _cursor.getString(_cursorIndexOfFailureMessage);
        }
        _result.pollingStartedAt = _cursor.getLong(_cursorIndexOfPollingStartedAt);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDraftGenerated);
        _result.draftGenerated = _tmp_1 != 0;
      } else {
        // Callers get null, not an exception, for an unknown id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RecordEntity> getRecoverable() {
    // This keeps rows with no generated draft, except completed rows with zero sealed clips and a
    // clip directory. SQL NULL changes the result: for `recordingCompleted` 1, `sealedClipCount` 0
    // and `clipDirectory` NULL, the inner AND is NULL, NOT NULL is still NULL, and the row is left
    // out. With `sealedClipCount` 3, the inner AND is false, so the row is kept.
    final String _sql = "SELECT * FROM xty_records WHERE draftGenerated = 0 AND NOT (recordingCompleted = 1 AND sealedClipCount = 0 AND clipDirectory != '') ORDER BY createdAt ASC";
    // The query takes no arguments, so zero bind slots are requested.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "noteId");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUploadedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedClipCount");
      final int _cursorIndexOfSealedClipCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sealedClipCount");
      final int _cursorIndexOfRecordingCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingCompleted");
      final int _cursorIndexOfClipDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "clipDirectory");
      final int _cursorIndexOfUploadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final int _cursorIndexOfUploadResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadResponse");
      final int _cursorIndexOfDraftResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "draftResponse");
      final int _cursorIndexOfDetailResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "detailResponse");
      final int _cursorIndexOfFailureMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "failureMessage");
      final int _cursorIndexOfPollingStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "pollingStartedAt");
      final int _cursorIndexOfDraftGenerated = CursorUtil.getColumnIndexOrThrow(_cursor, "draftGenerated");
      // Rows arrive oldest first, due to the ascending `createdAt` order, and are mapped exactly
      // as in `getAll`.
      final List<RecordEntity> _result = new ArrayList<RecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RecordEntity _item;
        _item = new RecordEntity();
        _item.localId = _cursor.getLong(_cursorIndexOfLocalId);
        if (_cursor.isNull(_cursorIndexOfNoteId)) {
          _item.noteId = null;
        } else {
          _item.noteId = _cursor.getString(_cursorIndexOfNoteId);
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _item.filePath = null;
        } else {
          _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _item.durationMs = _cursor.getLong(_cursorIndexOfDurationMs);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.uploadedClipCount = _cursor.getInt(_cursorIndexOfUploadedClipCount);
        _item.sealedClipCount = _cursor.getInt(_cursorIndexOfSealedClipCount);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRecordingCompleted);
        _item.recordingCompleted = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfClipDirectory)) {
          _item.clipDirectory = null;
        } else {
          _item.clipDirectory = _cursor.getString(_cursorIndexOfClipDirectory);
        }
        if (_cursor.isNull(_cursorIndexOfUploadStatus)) {
          _item.uploadStatus = null;
        } else {
          _item.uploadStatus = _cursor.getString(_cursorIndexOfUploadStatus);
        }
        if (_cursor.isNull(_cursorIndexOfUploadResponse)) {
          _item.uploadResponse = null;
        } else {
          _item.uploadResponse = _cursor.getString(_cursorIndexOfUploadResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDraftResponse)) {
          _item.draftResponse = null;
        } else {
          _item.draftResponse = _cursor.getString(_cursorIndexOfDraftResponse);
        }
        if (_cursor.isNull(_cursorIndexOfDetailResponse)) {
          _item.detailResponse = null;
        } else {
          _item.detailResponse = _cursor.getString(_cursorIndexOfDetailResponse);
        }
        if (_cursor.isNull(_cursorIndexOfFailureMessage)) {
          _item.failureMessage = null;
        } else {
          _item.failureMessage = _cursor.getString(_cursorIndexOfFailureMessage);
        }
        _item.pollingStartedAt = _cursor.getLong(_cursorIndexOfPollingStartedAt);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDraftGenerated);
        _item.draftGenerated = _tmp_1 != 0;
        _result.add(_item);
      }
      // If no row passes the filter, the returned list is empty.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All entity fields are longs, ints, booleans or strings handled directly above, so no type
    // converter is needed.
    return Collections.emptyList();
  }
}
