/*
 * Runs the recorder end to end. Each test opens the page, asks it for a type 2 recorder, and
 * builds RecordActivity from the returned intent. It then works the buttons and reads progress
 * from RecordForegroundService's static state, the repository row of the single task, and the
 * server's counters. Every click is paired with delivering started services. Waits poll conditions
 * because recording, clip sealing and uploads advance off the test thread. The three tests cover a
 * full record with upload and draft, a cancel during a slowed upload, and the minimised overlay
 * bubble.
 */
package com.prinorix.xintongyun.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.record.audio.WavRecorder;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.service.RecordForegroundService;
import com.prinorix.xintongyun.record.ui.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

import recordserver.RecordServer;

/** The recorder's jobs through RecordActivity, the service and the repository, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecordFlowTest {
    private RecordTestSupport support;
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        // The audio permission is granted before the activity is built.
        shadowOf(support.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent recorder = support.openRecorder(support.openPage(), "{\"token\":\"h5-login\",\"type\":2}");
        controller = Robolectric.buildActivity(RecordActivity.class, recorder).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Service starts requested by the click are delivered at once, so the checks that follow
        // see the service's reaction.
        support.deliverStartedServices();
    }

    @Test
    public void recordPauseResumeStopUploadsClipsAsTheySealGetsTheDraftAndTellsThePage() {
        click(R.id.record_start);
        support.waitFor("recording", () -> RecordForegroundService.STATE_RECORDING.equals(RecordForegroundService.getCurrentState()));
        long id = support.onlyTaskId();
        String noteId = support.row(id).noteId;
        // The test expects 125 s of sound to seal and upload two clips while recording continues.
        // The stop later seals the remainder as a third clip.
        RecordTestSupport.speak(125);
        support.waitFor("two clips uploaded while recording", () -> support.server.clipCount(noteId) == 2
                && RecordForegroundService.getCurrentDurationMs() >= 125000);
        assertEquals(RecordForegroundService.STATE_RECORDING, RecordForegroundService.getCurrentState());
        assertTrue(RecordForegroundService.getCurrentPowerLevel() > 0.1f);

        click(R.id.record_pause);
        support.waitFor("paused", () -> RecordForegroundService.STATE_PAUSED.equals(RecordForegroundService.getCurrentState()));
        assertEquals("已暂停", text(R.id.record_state));
        // While paused, the timer shows the recorded 125 s as 02:05.
        assertEquals("02:05", text(R.id.record_timer));
        assertEquals("继续", text(R.id.record_pause));
        // Five more seconds are spoken while paused, and after resume the duration climbs to 130
        // s.
        RecordTestSupport.speak(5);
        click(R.id.record_pause);
        // Resume takes effect within the click itself, so the state is checked without waiting.
        assertEquals(RecordForegroundService.STATE_RECORDING, RecordForegroundService.getCurrentState());
        support.waitFor("the sound after resume", () -> RecordForegroundService.getCurrentDurationMs() >= 130000);

        click(R.id.record_stop);
        // Stop finishes the screen at once, but the final upload and the draft come later, so the
        // test waits for the draft flag on the row.
        support.waitFor("the draft", () -> support.row(id).draftGenerated);
        assertTrue(activity.isFinishing());
        RecordEntity row = support.row(id);
        assertEquals("success", row.uploadStatus);
        assertTrue(row.recordingCompleted);
        assertEquals(3, row.sealedClipCount);
        assertEquals(3, row.uploadedClipCount);
        // The row and the server agree: three clips sealed and uploaded for 130000 ms, and the
        // draft carries the recorder's type 2.
        assertEquals(130000, row.durationMs);
        assertEquals(3, support.server.clipCount(noteId));
        assertEquals(Integer.valueOf(2), support.server.draftType(noteId));
        assertTrue(row.detailResponse, row.detailResponse.contains("3 个分片") && row.detailResponse.contains("130.0 秒"));
        support.waitFor("the service to stop", () -> shadowOf(support.service()).isStoppedBySelf());
        // The page receives the file path as a JSON-quoted string and the duration in seconds, so
        // 130000 ms becomes 130.0.
        assertEquals("onRecordComplete(" + JSONObject.quote(row.filePath) + ",130.0)", support.lastJs());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void startRecording() {
        click(R.id.record_start);
        support.waitFor("recording", () -> RecordForegroundService.STATE_RECORDING.equals(RecordForegroundService.getCurrentState()));
    }

    @Test
    public void cancelDeletesTheTaskAndItsClipsAndStopsTheServiceWithAnUploadInFlight() {
        // Uploads are slowed by 1500 ms so the first clip's upload is still running when cancel is
        // clicked.
        support.server.slow(RecordServer.UPLOAD, 1500);
        startRecording();
        long id = support.onlyTaskId();
        File clipDirectory = new File(support.row(id).clipDirectory);
        RecordTestSupport.speak(61);
        support.waitFor("the first clip sealed", () -> support.row(id).sealedClipCount == 1);

        click(R.id.record_cancel);
        // Cancel returns the state to idle within the click, without waiting for the slow upload.
        assertEquals(RecordForegroundService.STATE_IDLE, RecordForegroundService.getCurrentState());
        support.waitFor("the service to stop", () -> shadowOf(support.service()).isStoppedBySelf());
        // The task row is deleted, and neither clip file 0 nor clip file 1 remains in its
        // directory.
        assertNull(support.row(id));
        assertFalse(WavRecorder.clipFile(clipDirectory, 0).exists());
        assertFalse(WavRecorder.clipFile(clipDirectory, 1).exists());
    }

    @Test
    public void minimiseShowsTheBubbleAndTheBubbleOrTheScreenRestores() {
        // Overlay permission is granted so that minimising can add the bubble window.
        ShadowSettings.setCanDrawOverlays(true);
        startRecording();
        RecordTestSupport.speak(3);
        support.waitFor("sound", () -> RecordForegroundService.getCurrentDurationMs() >= 3000);
        // The window manager is taken from the service's context, because the bubble's window is
        // looked up there.
        ShadowWindowManagerImpl windows = Shadow.extract(support.service().getSystemService(Context.WINDOW_SERVICE));

        click(R.id.record_minimize);
        List<View> bubbles = bubbles(windows);
        assertEquals(1, bubbles.size());
        // The bubble text is the state and the timer on two lines, with 3 s shown as 00:03.
        assertEquals("录音中\n00:03", ((TextView) bubbles.get(0)).getText().toString());
        bubbles.get(0).performClick();
        // Tapping the bubble reopens RecordActivity and removes the bubble.
        Intent opened = shadowOf(support.app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(bubbles(windows).isEmpty());

        click(R.id.record_minimize);
        assertEquals(1, bubbles(windows).size());
        // Returning to the screen through pause and resume also removes the bubble, and recording
        // carries on.
        controller.pause().resume();
        support.deliverStartedServices();
        assertTrue(bubbles(windows).isEmpty());
        assertEquals(RecordForegroundService.STATE_RECORDING, RecordForegroundService.getCurrentState());
    }

    /** The overlay windows: a bare TextView each (the screens' windows are decor views). */
    private static List<View> bubbles(ShadowWindowManagerImpl windows) {
        // Every overlay view that is a TextView is counted, so any other TextView window would
        // also count as a bubble.
        List<View> bubbles = new java.util.ArrayList<>();
        for (View view : windows.getViews()) {
            if (view instanceof TextView) bubbles.add(view);
        }
        return bubbles;
    }
}
