package com.prinorix.xintongyun.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.service.RecordForegroundService;
import com.prinorix.xintongyun.record.ui.RecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recorder's jobs through RecordActivity, the service and the repository, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecordFlowTest {
    private RecordTestSupport support;
    private RecordActivity activity;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        support.signIn("h5-login");
        shadowOf(support.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(RecordActivity.class,
                new Intent(support.app, RecordActivity.class).putExtra("recordType", 2)).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        support.deliverStartedServices();
    }

    @Test
    public void recordPauseResumeStopUploadsClipsAsTheySealAndGetsTheDraft() {
        click(R.id.record_start);
        support.waitFor("recording", () -> RecordForegroundService.STATE_RECORDING.equals(RecordForegroundService.getCurrentState()));
        long id = support.onlyTaskId();
        String noteId = support.row(id).noteId;
        RecordTestSupport.speak(125);
        support.waitFor("two clips uploaded while recording", () -> support.server.clipCount(noteId) == 2
                && RecordForegroundService.getCurrentDurationMs() >= 125000);
        assertEquals(RecordForegroundService.STATE_RECORDING, RecordForegroundService.getCurrentState());

        click(R.id.record_pause);
        support.waitFor("paused", () -> RecordForegroundService.STATE_PAUSED.equals(RecordForegroundService.getCurrentState()));
        RecordTestSupport.speak(5);
        click(R.id.record_pause);
        assertEquals(RecordForegroundService.STATE_RECORDING, RecordForegroundService.getCurrentState());
        support.waitFor("the sound after resume", () -> RecordForegroundService.getCurrentDurationMs() >= 130000);

        click(R.id.record_stop);
        support.waitFor("the draft", () -> support.row(id).draftGenerated);
        assertTrue(activity.isFinishing());
        RecordEntity row = support.row(id);
        assertEquals("success", row.uploadStatus);
        assertTrue(row.recordingCompleted);
        assertEquals(3, row.sealedClipCount);
        assertEquals(3, row.uploadedClipCount);
        assertEquals(130000, row.durationMs);
        assertEquals(3, support.server.clipCount(noteId));
        assertEquals(Integer.valueOf(2), support.server.draftType(noteId));
        assertTrue(row.detailResponse, row.detailResponse.contains("3 个分片") && row.detailResponse.contains("130.0 秒"));
        support.waitFor("the service to stop", () -> shadowOf(support.service()).isStoppedBySelf());
    }
}
