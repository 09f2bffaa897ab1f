/*
 * Declares Room reads and writes on the xty_records table, keyed by localId. insert returns the
 * new row id. The narrow UPDATE queries change a few progress columns without loading the row, and
 * getById returns null when no row matches.
 */
package com.prinorix.xintongyun.record.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/** Implemented by the checked-in RecordDao_Impl; room-compiler is not run over it. */
@Dao
public interface RecordDao {
    @Insert
    long insert(RecordEntity entity);

    @Delete
    void delete(RecordEntity entity);

    @Update
    void update(RecordEntity entity);

    @Query("UPDATE xty_records SET sealedClipCount = :sealedCount, durationMs = :durationMs WHERE localId = :localId")
    void updateSealedProgress(long localId, int sealedCount, long durationMs);

    @Query("UPDATE xty_records SET durationMs = :durationMs WHERE localId = :localId")
    void updateDuration(long localId, long durationMs);

    /**
     * Marks the recording finished and sets its final clip count, duration, playback path and
     * upload status in one statement.
     */
    @Query("UPDATE xty_records SET recordingCompleted = 1, sealedClipCount = :sealedCount, durationMs = :durationMs, filePath = :filePath, uploadStatus = :uploadStatus WHERE localId = :localId")
    void completeRecording(long localId, int sealedCount, long durationMs, String filePath, String uploadStatus);

    /**
     * Always moves the row to 'uploading' and clears any earlier failure message.
     */
    @Query("UPDATE xty_records SET uploadedClipCount = :uploadedCount, uploadResponse = :uploadResponse, failureMessage = NULL, uploadStatus = 'uploading' WHERE localId = :localId")
    void updateUploadedProgress(long localId, int uploadedCount, String uploadResponse);

    @Query("UPDATE xty_records SET uploadStatus = :uploadStatus, failureMessage = :failureMessage WHERE localId = :localId")
    void updateUploadState(long localId, String uploadStatus, String failureMessage);

    @Query("SELECT * FROM xty_records ORDER BY createdAt DESC")
    List<RecordEntity> getAll();

    @Query("SELECT * FROM xty_records WHERE localId = :localId LIMIT 1")
    RecordEntity getById(long localId);

    /**
     * Oldest first; leaves out rows whose draft was generated, and finished recordings that have
     * no sealed clip and a clip directory set.
     */
    @Query("SELECT * FROM xty_records WHERE draftGenerated = 0 AND NOT (recordingCompleted = 1 AND sealedClipCount = 0 AND clipDirectory != '') ORDER BY createdAt ASC")
    List<RecordEntity> getRecoverable();
}
