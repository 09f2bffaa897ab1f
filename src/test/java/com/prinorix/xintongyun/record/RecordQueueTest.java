/*
 * Drives the recording queue end to end under Robolectric, with RecordTestSupport playing the
 * process start, the kill and the device. Each test signs in first. One test records through
 * RecordForegroundService and kills it mid-clip. One inserts a row shaped as a single WAV file.
 * One inserts a failed row and works it through RecordListActivity's buttons.
 * RecordRecovery.schedule plays the app starting again, and the tests poll the database row until
 * draftGenerated turns true, then check clip counts on both the row and the record server.
 */
package com.prinorix.xintongyun.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.record.audio.WavRecorder;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.service.RecordForegroundService;
import com.prinorix.xintongyun.record.service.RecordRecovery;
import com.prinorix.xintongyun.record.ui.RecordListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The upload queue's jobs: the list screen, recovery after a kill, and legacy single-WAV rows. */
@RunWith(RobolectricTestRunner.class)
public class RecordQueueTest {
    private RecordTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        // Every test needs a credential before the pipeline can upload; signIn blocks until the
        // token exchange answers and fails the test if it is refused.
        support.signIn("h5-login");
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    @Test
    public void anInterruptedRecordingIsSealedAndUploadedWhenTheAppStartsAgain() throws Exception {
        // The service records from the microphone, so the permission is granted before its start
        // intent is sent.
        shadowOf(support.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // startForegroundService only queues the intent; waitFor's deliverStartedServices hands it
        // to the service, and only then can the state become recording.
        support.app.startForegroundService(new Intent(support.app, RecordForegroundService.class)
                .setAction(RecordForegroundService.ACTION_START));
        support.waitFor("recording", () -> RecordForegroundService.STATE_RECORDING.equals(RecordForegroundService.getCurrentState()));
        long id = support.onlyTaskId();
        String noteId = support.row(id).noteId;
        // With 70 s of sound, the first 60 s fill and seal clip 0 and leave 10 s in an open clip 1
        // that the kill interrupts; waiting on sealedClipCount as well as the duration makes sure
        // the seal reached the row first.
        RecordTestSupport.speak(70);
        support.waitFor("70 s recorded", () -> RecordForegroundService.getCurrentDurationMs() >= 70000
                && support.row(id).sealedClipCount == 1);

        // The row and the clip files survive, as on a real kill; only the service and the
        // singletons go.
        support.kill();
        // Recovery must seal the open clip from disk (2 sealed), upload both, keep 70000 ms and
        // point filePath at recording.wav in the clip directory.
        RecordRecovery.schedule(support.app);
        support.waitFor("the recovered task's draft", () -> support.row(id).draftGenerated);
        RecordEntity row = support.row(id);
        assertEquals("success", row.uploadStatus);
        assertEquals(2, row.sealedClipCount);
        assertEquals(2, row.uploadedClipCount);
        assertEquals(70000, row.durationMs);
        assertEquals(new File(row.clipDirectory, "recording.wav").getPath(), row.filePath);
        assertEquals(2, support.server.clipCount(noteId));
        // detailResponse is also the failure message, so a mismatch prints what came back.
        assertTrue(row.detailResponse, row.detailResponse.contains("70.0 秒"));
    }

    @Test
    public void aLegacySingleWavRowIsCutIntoSixtySecondClipsAndUploaded() throws Exception {
        // An empty clipDirectory and a filePath to one WAV make the single-file shape; 130 s at
        // BYTE_RATE is 4,160,000 data bytes.
        RecordEntity legacy = new RecordEntity();
        legacy.noteId = "legacy-note";
        legacy.filePath = RecordTestSupport.writeWav(new File(support.app.getFilesDir(), "old/recording.wav"), 130 * RecordTestSupport.BYTE_RATE).getPath();
        legacy.clipDirectory = "";
        legacy.recordingCompleted = true;
        legacy.durationMs = 130000;
        legacy.uploadStatus = "pending";
        long id = support.insert(legacy);

        // Cut at 60 s, 130 s needs three clips (60, 60 and 10 s), which the row, the server and
        // the detail text are checked for.
        RecordRecovery.schedule(support.app);
        support.waitFor("the legacy task's draft", () -> support.row(id).draftGenerated);
        assertEquals(3, support.row(id).uploadedClipCount);
        assertEquals(3, support.server.clipCount("legacy-note"));
        assertTrue(support.row(id).detailResponse.contains("3 个分片"));
        assertTrue(support.row(id).detailResponse.contains("130.0 秒"));
    }

    @Test
    public void theQueueListsTasksAndRetriesCancelsUncancelsAndDeletesThem() throws Exception {
        File clipDirectory = new File(support.app.getFilesDir(), "Records/queued-note");
        // One 20 s clip sealed on disk, matching sealedClipCount = 1, so a retry has something to
        // upload.
        RecordTestSupport.writeWav(WavRecorder.clipFile(clipDirectory, 0), 20 * RecordTestSupport.BYTE_RATE);
        RecordEntity failed = new RecordEntity();
        failed.noteId = "queued-note";
        failed.clipDirectory = clipDirectory.getPath();
        failed.filePath = new File(clipDirectory, "recording.wav").getPath();
        failed.recordingCompleted = true;
        failed.sealedClipCount = 1;
        failed.durationMs = 20000;
        // Checked at the end as the draft type the server received.
        failed.type = 2;
        failed.uploadStatus = "upload_failed";
        failed.failureMessage = "HTTP 502";
        long id = support.insert(failed);

        RecordListActivity activity = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.record_list);
        // The list loads off the main thread, so the test waits for the adapter's count instead of
        // reading it at once.
        support.waitFor("the row", () -> list.getAdapter().getCount() == 1);
        // getView with no recycled view builds a new row from current data; after each click the
        // row is built again because the old view still shows the old state.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.record_info)).getText().toString().contains("upload_failed"));
        assertEquals("HTTP 502", ((TextView) row.findViewById(R.id.record_failure)).getText().toString());

        // The toggle cancels: retry is disabled and the toggle offers uncancel; a second click
        // restores retry.
        row.findViewById(R.id.record_toggle).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertFalse(row.findViewById(R.id.record_retry).isEnabled());
        assertEquals(activity.getString(R.string.record_uncancel_upload),
                ((TextView) row.findViewById(R.id.record_toggle)).getText().toString());
        row.findViewById(R.id.record_toggle).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertTrue(row.findViewById(R.id.record_retry).isEnabled());

        // Retry runs the pipeline again from upload_failed; the list needs its own wait to show
        // success after the row changes.
        row.findViewById(R.id.record_retry).performClick();
        support.waitFor("the retried draft", () -> support.row(id).draftGenerated);
        support.waitFor("the list to show it", () -> ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.record_info)).getText().toString().contains("success"));
        assertEquals(Integer.valueOf(2), support.server.draftType("queued-note"));

        // Delete removes the database row as well as the item, and the empty list shows the empty
        // view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.record_delete).performClick();
        support.waitFor("the row to go", () -> list.getAdapter().getCount() == 0);
        assertNull(support.row(id));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_empty).getVisibility());
    }
}
