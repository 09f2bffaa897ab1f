/*
 * Checks RecordRepository's pipeline (clip upload, draft, detail poll) and the state each failure
 * leaves on the row. finishedRecording writes sealed clips and inserts a pending row; process runs
 * the pipeline once and waits for it to end. Before each run the record server is told which phase
 * to fail, with which status and how many times, so every run stops where the test expects.
 */
package com.prinorix.xintongyun.record.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prinorix.xintongyun.record.RecordTestSupport;
import com.prinorix.xintongyun.record.audio.WavRecorder;
import com.prinorix.xintongyun.record.data.RecordEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import recordserver.RecordServer;

/** The pipeline's rules: the status each failed phase leaves, the upload retry, cancellation. */
@RunWith(RobolectricTestRunner.class)
public class RecordRepositoryTest {
    private RecordTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        support.signIn("h5-login");
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    /** A finished recording whose clips are sealed on disk and not yet uploaded. */
    private long finishedRecording(String noteId, int... clipSeconds) throws Exception {
        // One clip_N file per argument, N from 0, each that many seconds at BYTE_RATE; the row has
        // no filePath or duration, only the sealed count.
        File directory = new File(support.app.getFilesDir(), "Records/" + noteId);
        for (int i = 0; i < clipSeconds.length; i++) {
            RecordTestSupport.writeWav(WavRecorder.clipFile(directory, i), clipSeconds[i] * RecordTestSupport.BYTE_RATE);
        }
        RecordEntity row = new RecordEntity();
        row.noteId = noteId;
        row.clipDirectory = directory.getPath();
        row.recordingCompleted = true;
        row.sealedClipCount = clipSeconds.length;
        row.uploadStatus = "pending";
        return support.insert(row);
    }

    /** Runs the pipeline once: "done", or the error it reported. */
    private String process(long id) {
        // Becomes "done" once a change reports draftGenerated, or the error's message; onChanged
        // calls before the draft leave it null, so waitFor keeps going.
        AtomicReference<String> result = new AtomicReference<>();
        RecordRepository.getInstance(support.app).process(id, new RecordRepository.Callback() {
            @Override
            public void onChanged(RecordEntity entity) {
                if (entity.draftGenerated) result.set("done");
            }

            @Override
            public void onError(RecordEntity entity, String message) {
                result.set(message);
            }
        });
        support.waitFor("the pipeline", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void eachFailedPhaseKeepsItsStatusAndProgressAndTheNextRunResumesThere() throws Exception {
        long id = finishedRecording("note-phases", 60, 10);

        // With uploads failing, the run stops at upload_failed with nothing counted as uploaded.
        support.server.fail(RecordServer.UPLOAD, 200, 2);
        assertEquals("替身服务器：upload 按要求失败", process(id));
        assertEquals("upload_failed", support.row(id).uploadStatus);
        assertEquals(0, support.row(id).uploadedClipCount);

        // This run uploads both clips (count 2) and then stops at the draft with draft_failed.
        support.server.fail(RecordServer.DRAFT, 200, 1);
        assertEquals("替身服务器：draft 按要求失败", process(id));
        assertEquals("draft_failed", support.row(id).uploadStatus);
        assertEquals(2, support.row(id).uploadedClipCount);

        // A 502 on the detail poll leaves poll_failed, with the draft's response still on the row.
        support.server.fail(RecordServer.DETAIL, 502, 1);
        assertTrue(process(id).startsWith("HTTP 502"));
        RecordEntity polled = support.row(id);
        assertEquals("poll_failed", polled.uploadStatus);
        assertEquals(2, polled.uploadedClipCount);
        assertNotNull(polled.draftResponse);

        // The fourth run finishes, and the detail counts the two clips.
        assertEquals("done", process(id));
        assertEquals("success", support.row(id).uploadStatus);
        assertTrue(support.row(id).detailResponse.contains("2 个分片"));
    }

    @Test
    public void aRefusedUploadIsRetriedOnceWithAFreshCredential() throws Exception {
        long id = finishedRecording("note-retry", 5);
        // One 401 on upload: the run still finishes after a second token exchange, and the server
        // holds the clip once.
        support.server.fail(RecordServer.UPLOAD, 401, 1);
        assertEquals("done", process(id));
        assertEquals(2, support.server.exchanges());
        assertEquals(1, support.server.clipCount("note-retry"));
    }

    @Test
    public void aCancelledTaskOnlyReportsItsCancellationUntilUncancelled() throws Exception {
        long id = finishedRecording("note-cancel", 5);
        // Cancelled before it runs, the task only reports cancellation: nothing is uploaded and
        // the status stays pending.
        RecordRepository.getInstance(support.app).cancel(id);
        assertTrue(RecordRepository.isCancellationMessage(process(id)));
        assertEquals(0, support.server.clipCount("note-cancel"));
        assertEquals("pending", support.row(id).uploadStatus);

        // After uncancel the same task runs through to the draft.
        RecordRepository.getInstance(support.app).uncancel(id);
        assertEquals("done", process(id));
    }
}
