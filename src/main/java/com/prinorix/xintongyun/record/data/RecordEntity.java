/*
 * Maps one row of xty_records. Room reads and writes these public fields directly, so each field
 * name is a column name, and renaming one changes the schema checked on open.
 */
package com.prinorix.xintongyun.record.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One recording task: its clips on disk and how far upload, draft and polling have got. */
@Entity(tableName = "xty_records")
public class RecordEntity {
    /**
     * A localId of 0 on insert lets SQLite assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long localId;
    public String noteId;
    public String filePath;
    public long durationMs;
    public long createdAt;
    public int type;
    public int uploadedClipCount;
    public int sealedClipCount;
    public boolean recordingCompleted;
    public String clipDirectory;
    public String uploadStatus;
    public String uploadResponse;
    public String draftResponse;
    public String detailResponse;
    public String failureMessage;
    public long pollingStartedAt;
    public boolean draftGenerated;
}
