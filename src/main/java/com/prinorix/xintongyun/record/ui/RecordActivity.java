/*
 * Lets the user start, pause or resume, stop, cancel and minimise a recording, and every command
 * is an intent to RecordForegroundService, which owns the session. The screen never receives state
 * into its views. Instead it reads the service's static getters every 200 ms while resumed, and
 * again after each broadcast. A completed broadcast hands the path and duration to
 * JavaScriptInterface and closes the screen, while an error broadcast becomes a toast. recordType
 * comes from the launching intent and travels with every command sent.
 */
package com.prinorix.xintongyun.record.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.record.service.RecordForegroundService;

import java.util.Locale;

/**
 * The recorder screen: drives RecordForegroundService, shows its state, timer and level, and hands
 * a finished recording to the page.
 */
public class RecordActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to pick out this screen's own microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO = 19022;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView stateView;
    private TextView timerView;
    private ProgressBar levelView;
    private Button startButton;
    private Button pauseButton;
    private Button stopButton;
    private Button cancelButton;
    private Button minimizeButton;
    private int recordType;

    /**
     * Reposts itself until onPause removes it. This is what moves the timer and level bar, which
     * change without any broadcast.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showState();
            handler.postDelayed(this, 200);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_STATE_CHANGED matches neither branch and just falls through to the redraw.
            if (RecordForegroundService.ACTION_ERROR.equals(intent.getAction())) {
                Toast.makeText(RecordActivity.this,
                        intent.getStringExtra(RecordForegroundService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            } else if (RecordForegroundService.ACTION_COMPLETED.equals(intent.getAction())) {
                JavaScriptInterface.onRecordComplete(intent.getStringExtra(RecordForegroundService.EXTRA_PATH),
                        intent.getLongExtra(RecordForegroundService.EXTRA_DURATION, 0));
                // finish does not tear the views down at once, so the showState that follows is
                // still harmless.
                finish();
            }
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        setTitle(R.string.record_title);
        // Defaults to 0 when the launching intent has no type.
        recordType = getIntent().getIntExtra(RecordForegroundService.EXTRA_RECORD_TYPE, 0);
        stateView = findViewById(R.id.record_state);
        timerView = findViewById(R.id.record_timer);
        levelView = findViewById(R.id.record_level);
        startButton = findViewById(R.id.record_start);
        pauseButton = findViewById(R.id.record_pause);
        stopButton = findViewById(R.id.record_stop);
        cancelButton = findViewById(R.id.record_cancel);
        minimizeButton = findViewById(R.id.record_minimize);

        startButton.setOnClickListener(v -> startRecording());
        // Reads the state at click time: paused sends resume, and any other state sends pause.
        pauseButton.setOnClickListener(v -> send(RecordForegroundService.STATE_PAUSED
                .equals(RecordForegroundService.getCurrentState())
                ? RecordForegroundService.ACTION_RESUME : RecordForegroundService.ACTION_PAUSE));
        stopButton.setOnClickListener(v -> send(RecordForegroundService.ACTION_STOP));
        cancelButton.setOnClickListener(v -> send(RecordForegroundService.ACTION_CANCEL));
        minimizeButton.setOnClickListener(v -> minimize());

        IntentFilter filter = new IntentFilter();
        filter.addAction(RecordForegroundService.ACTION_STATE_CHANGED);
        filter.addAction(RecordForegroundService.ACTION_ERROR);
        filter.addAction(RecordForegroundService.ACTION_COMPLETED);
        // Registered in onCreate and removed in onDestroy, so broadcasts still arrive while the
        // screen is paused or minimised. Not exported, so other apps cannot deliver these actions.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. The type is only replaced when
        // the extra is present, so a bare relaunch keeps the previous type.
        setIntent(intent);
        if (intent.hasExtra(RecordForegroundService.EXTRA_RECORD_TYPE)) {
            recordType = intent.getIntExtra(RecordForegroundService.EXTRA_RECORD_TYPE, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again (notification, bubble or task switch): the overlay bubble goes away. The
        // service only runs while a session does, so an idle one is not started for this.
        if (!RecordForegroundService.STATE_IDLE.equals(RecordForegroundService.getCurrentState())) {
            send(RecordForegroundService.ACTION_RESTORE);
        }
        // Starts the poll loop; posting rather than calling directly lets the first draw happen
        // after onResume returns.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no tick redraws a screen that is no longer shown.
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void startRecording() {
        // Without the permission, the start is deferred to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        send(RecordForegroundService.ACTION_START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            send(RecordForegroundService.ACTION_START);
        } else {
            Toast.makeText(this, R.string.record_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    private void minimize() {
        // The bubble needs overlay permission. Without it the user is sent to this package's
        // settings page and must press minimise again after granting.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.record_overlay_needed, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        send(RecordForegroundService.ACTION_MINIMIZE);
        // true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true);
    }

    private void send(String action) {
        // Every command carries recordType, so the service knows the type from the first
        // ACTION_START on.
        ContextCompat.startForegroundService(this, new Intent(this, RecordForegroundService.class)
                .setAction(action)
                .putExtra(RecordForegroundService.EXTRA_RECORD_TYPE, recordType));
    }

    private void showState() {
        String state = RecordForegroundService.getCurrentState();
        boolean recording = RecordForegroundService.STATE_RECORDING.equals(state);
        boolean paused = RecordForegroundService.STATE_PAUSED.equals(state);
        stateView.setText(recording ? R.string.record_state_recording
                : paused ? R.string.record_state_paused
                : RecordForegroundService.STATE_SAVING.equals(state) ? R.string.record_state_saving
                : R.string.record_state_idle);
        // Example: 125400 ms gives 125 s and shows 02:05. Minutes are not capped, so 3600 s shows
        // 60:00.
        long seconds = RecordForegroundService.getCurrentDurationMs() / 1000;
        timerView.setText(String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60));
        // The level is multiplied by 100 and truncated, so 0.456 shows as 45.
        levelView.setProgress((int) (RecordForegroundService.getCurrentPowerLevel() * 100));
        // Start works only when idle. The other buttons work only while recording or paused, so
        // the saving state disables every button.
        startButton.setEnabled(RecordForegroundService.STATE_IDLE.equals(state));
        pauseButton.setEnabled(recording || paused);
        pauseButton.setText(paused ? R.string.record_resume : R.string.record_pause);
        stopButton.setEnabled(recording || paused);
        cancelButton.setEnabled(recording || paused);
        minimizeButton.setEnabled(recording || paused);
    }
}
