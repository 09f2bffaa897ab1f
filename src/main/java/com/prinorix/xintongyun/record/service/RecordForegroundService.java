/*
 * Records audio in a foreground service and queues each take's clips for upload. Intents start,
 * pause, resume, stop or cancel a take, show or hide an overlay bubble, or recover unfinished
 * takes. The current state lives in static volatile fields and one shared static recorder, so
 * other code can read state, duration and level without binding. Database and recorder setup and
 * teardown run on one single-thread executor, so those steps run in the order they were queued.
 * Calls and audio-focus loss pause the take, and the service stops itself once it is idle, not
 * starting and has no uploads in flight.
 */
package com.prinorix.xintongyun.record.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.record.audio.WavRecorder;
import com.prinorix.xintongyun.record.data.RecordDao;
import com.prinorix.xintongyun.record.data.RecordDatabase;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.network.RecordRepository;
import com.prinorix.xintongyun.record.ui.RecordActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordForegroundService extends Service {

    /**
     * Command actions that onStartCommand dispatches on. A null intent, as from a sticky restart,
     * is handled as ACTION_RECOVER.
     */
    public static final String ACTION_RECOVER = "xty.record.RECOVER";
    public static final String ACTION_START = "xty.record.START";
    public static final String ACTION_PAUSE = "xty.record.PAUSE";
    public static final String ACTION_RESUME = "xty.record.RESUME";
    public static final String ACTION_STOP = "xty.record.STOP";
    public static final String ACTION_CANCEL = "xty.record.CANCEL";
    public static final String ACTION_MINIMIZE = "xty.record.MINIMIZE";
    public static final String ACTION_RESTORE = "xty.record.RESTORE";
    /**
     * Actions the service broadcasts. They are limited to this package by setPackage.
     */
    public static final String ACTION_STATE_CHANGED = "xty.record.STATE_CHANGED";
    public static final String ACTION_ERROR = "xty.record.ERROR";
    public static final String ACTION_COMPLETED = "xty.record.COMPLETED";
    public static final String EXTRA_RECORD_TYPE = "recordType";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_RECORD_ID = "recordId";

    /**
     * State transitions: idle to recording in startRecording, recording and paused in either
     * direction, recording or paused to saving to idle in stopRecording, and recording or paused
     * straight to idle in cancelRecording or onDestroy.
     */
    public static final String STATE_IDLE = "idle";
    public static final String STATE_RECORDING = "recording";
    public static final String STATE_PAUSED = "paused";
    public static final String STATE_SAVING = "saving";

    private static final String CHANNEL_ID = "xty_recording";
    private static final int NOTIFICATION_ID = 19021;
    /**
     * Static, so the public getters can read duration and level even when no service instance
     * exists.
     */
    private static final WavRecorder RECORDER = new WavRecorder();

    /**
     * Volatile because it is written on the executor and main threads and read by other classes.
     */
    private static volatile String currentState = STATE_IDLE;
    private static volatile int currentType;

    /**
     * One worker thread, so a queued delete or recovery never overlaps a start or stop that was
     * queued earlier.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids with a repository pass in flight. finishIfNoWork keeps the service alive while this set
     * is non-empty.
     */
    private final Set<Long> activeUploadIds = ConcurrentHashMap.newKeySet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries both the overlay ticker and resume retries. removeFloatingView removes the ticker
     * from it by identity.
     */
    private final Handler floatingHandler = new Handler(Looper.getMainLooper());

    private RecordDao dao;
    private AudioManager audioManager;
    private WindowManager windowManager;
    private View floatingView;

    /**
     * Written on the calling thread in onStartCommand and read on the executor when the row is
     * built.
     */
    private volatile int pendingRecordType;
    /**
     * True from the start request until executor setup finishes. It blocks a second start and
     * stops finishIfNoWork from ending the service mid-setup.
     */
    private volatile boolean startingRecording;
    /**
     * Two separate pause reasons. Auto-resume happens only when both are cleared.
     */
    private boolean pausedByCall;
    private boolean pausedByInterruption;
    /**
     * -1 means no live take. It is compared against clip-upload callbacks and recovery rows.
     */
    private volatile long currentRecordId = -1;
    private TelephonyManager telephonyManager;
    /**
     * Reposts itself every second only while the bubble exists. Nulling floatingView ends the
     * loop.
     */
    private final Runnable floatingTicker = new Runnable() {
        @Override
        public void run() {
            updateFloatingText();
            if (floatingView != null) {
                floatingHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Ringing or off-hook pauses a live take and marks it call-paused. When the call goes idle,
     * the take resumes unless an audio-focus loss is also holding it.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            if ((state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING)
                    && STATE_RECORDING.equals(currentState)) {
                pausedByCall = true;
                pauseRecording();
            } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                pausedByCall = false;
                if (!pausedByInterruption) {
                    resumeRecording();
                }
            }
        }
    };

    /**
     * Any loss, including transient and duckable loss, pauses a live take. Only a full
     * AUDIOFOCUS_GAIN resumes, and only if no call is still holding it.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (STATE_RECORDING.equals(currentState)) {
                pausedByInterruption = true;
                pauseRecording();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByInterruption) {
            pausedByInterruption = false;
            if (!pausedByCall) {
                resumeRecording();
            }
        }
    };

    public static String getCurrentState() {
        return currentState;
    }

    public static int getCurrentType() {
        return currentType;
    }

    public static long getCurrentDurationMs() {
        return RECORDER.getDurationMs();
    }

    public static float getCurrentPowerLevel() {
        return RECORDER.getCurrentPowerLevel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // The dao is used from the executor and from repository callbacks, never on a UI path
        // here.
        dao = RecordDatabase.getInstance(this).recordDao();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Call pausing is wired only once per service instance, at creation.
        registerPhoneStateListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_RECOVER : intent.getAction();
        // Microphone foreground type is requested when this command starts a take or one is
        // already live. Otherwise only data-sync is used. ensureForeground runs before dispatch on
        // every command, so each start is promptly followed by startForeground.
        boolean recording = ACTION_START.equals(action)
                || STATE_RECORDING.equals(currentState)
                || STATE_PAUSED.equals(currentState);
        ensureForeground(recording, recording ? "准备录音" : "正在恢复录音上传");

        if (ACTION_START.equals(action)) {
            int type = intent == null ? 0 : intent.getIntExtra(EXTRA_RECORD_TYPE, 0);
            // Only type 2 is kept; any other value, for example 1, becomes 0.
            pendingRecordType = type == 2 ? 2 : 0;
            startRecording();
        } else if (ACTION_PAUSE.equals(action)) {
            pauseRecording();
        } else if (ACTION_RESUME.equals(action)) {
            resumeRecording();
        } else if (ACTION_STOP.equals(action)) {
            stopRecording();
        } else if (ACTION_CANCEL.equals(action)) {
            cancelRecording();
        } else if (ACTION_MINIMIZE.equals(action)) {
            showFloatingView();
        } else if (ACTION_RESTORE.equals(action)) {
            removeFloatingView();
        } else if (ACTION_RECOVER.equals(action)) {
            recoverIncompleteTasks();
        }
        return START_STICKY;
    }

    private void startRecording() {
        // A duplicate start only rebroadcasts the current state, so the UI can resync.
        if (!STATE_IDLE.equals(currentState) || startingRecording) {
            broadcastState();
            return;
        }
        startingRecording = true;
        // Focus is requested on the calling thread before any disk or database work is queued.
        requestAudioFocus();
        executor.execute(() -> {
            RecordEntity task = new RecordEntity();
            try {
                String noteId = UUID.randomUUID().toString().toLowerCase(Locale.US);
                File externalRoot = getExternalFilesDir(null);
                // Falls back to internal storage when the external files directory is unavailable.
                // Each take gets Records/<lowercase uuid>.
                File root = externalRoot == null ? getFilesDir() : externalRoot;
                File directory = new File(new File(root, "Records"), noteId);
                // exists is checked first because mkdirs returns false for a directory that
                // already exists.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new Exception("无法创建录音任务目录");
                }
                task.noteId = noteId;
                task.clipDirectory = directory.getAbsolutePath();
                task.filePath = new File(directory, "recording.wav").getAbsolutePath();
                task.durationMs = 0;
                task.type = pendingRecordType == 2 ? 2 : 0;
                task.createdAt = System.currentTimeMillis();
                task.recordingCompleted = false;
                task.sealedClipCount = 0;
                task.uploadedClipCount = 0;
                task.uploadStatus = "recording";
                // The row is inserted before the recorder starts, so the clip callback and
                // currentRecordId have a real row id.
                long rowId = dao.insert(task);
                task.localId = rowId;
                currentRecordId = rowId;
                currentType = task.type;
                // clipIndex is zero-based, so the sealed count is index + 1. For example, sealing
                // clip 2 stores 3. Each sealed clip also triggers an upload pass.
                RECORDER.start(this, directory, 0, (clipIndex, clipFile, durationMs) -> {
                    dao.updateSealedProgress(rowId, clipIndex + 1, durationMs);
                    updateNotification("正在录音，已封口 " + (clipIndex + 1) + " 片");
                    processTask(rowId);
                });
                // The state becomes recording only after start returns. If start throws, the state
                // stays idle.
                currentState = STATE_RECORDING;
                updateNotification("正在录音");
                broadcastState();
            } catch (Exception exception) {
                // localId is positive only once insert has returned, so a failure before that
                // leaves no row to delete.
                if (task.localId > 0) {
                    dao.delete(task);
                }
                RECORDER.cancel();
                abandonAudioFocus();
                currentRecordId = -1;
                currentState = STATE_IDLE;
                broadcastState();
                broadcastError(message(exception, "录音启动失败"));
                finishIfNoWork();
            } finally {
                // Cleared on both success and failure, so finishIfNoWork can later stop the
                // service.
                startingRecording = false;
            }
        });
    }

    private void pauseRecording() {
        // A no-op unless recording, so a call and a focus loss arriving together pause only once.
        if (!STATE_RECORDING.equals(currentState)) {
            return;
        }
        RECORDER.pause();
        currentState = STATE_PAUSED;
        updateNotification("录音已暂停");
        updateFloatingText();
        broadcastState();
    }

    private void resumeRecording() {
        // Eight retries 250 ms apart, which is nine attempts over roughly two seconds.
        attemptResume(8);
    }

    private void attemptResume(int remainingAttempts) {
        // If stop or cancel moved the state away from paused, any pending retry exits here.
        if (!STATE_PAUSED.equals(currentState)) {
            return;
        }
        if (RECORDER.resume()) {
            currentState = STATE_RECORDING;
            updateNotification("正在录音");
            updateFloatingText();
            broadcastState();
        } else if (remainingAttempts > 0) {
            floatingHandler.postDelayed(() -> attemptResume(remainingAttempts - 1), 250);
        } else {
            updateNotification("暂时无法继续录音，请手动点击继续");
            broadcastState();
            broadcastError("暂时无法继续录音，请稍后手动点击继续");
        }
    }

    private void stopRecording() {
        if (!STATE_RECORDING.equals(currentState) && !STATE_PAUSED.equals(currentState)) {
            return;
        }
        // Captured now because currentRecordId is reset before or during the executor work.
        long rowId = currentRecordId;
        // Saving is set synchronously, so pause, resume, cancel and a second stop are ignored
        // while the last clip is sealed.
        currentState = STATE_SAVING;
        updateNotification("正在封口最后一片录音");
        broadcastState();
        executor.execute(() -> {
            try {
                WavRecorder.StopResult result = RECORDER.stop();
                long durationMs = RECORDER.getDurationMs();
                String playbackPath = result.playbackFile == null ? "" : result.playbackFile.getAbsolutePath();
                // A take with no sealed clip is marked failed here. The throw then reaches the
                // catch below, which stores the failure message on the same row.
                if (result.sealedClipCount <= 0) {
                    dao.completeRecording(rowId, 0, durationMs, playbackPath, "recording_failed");
                    throw new Exception("录音内容为空");
                }
                dao.completeRecording(rowId, result.sealedClipCount, durationMs, playbackPath, "pending");
                currentRecordId = -1;
                currentState = STATE_IDLE;
                abandonAudioFocus();
                removeFloatingView();
                // Drops the microphone type while keeping the service in the foreground for the
                // upload.
                ensureForeground(false, "录音完成，正在上传");
                broadcastState();
                Intent completed = new Intent(ACTION_COMPLETED).setPackage(getPackageName());
                completed.putExtra(EXTRA_PATH, playbackPath);
                completed.putExtra(EXTRA_DURATION, durationMs);
                completed.putExtra(EXTRA_RECORD_ID, rowId);
                sendBroadcast(completed);
                // Starts an upload pass over the clips sealed at stop.
                processTask(rowId);
            } catch (Exception exception) {
                dao.updateUploadState(rowId, "recording_failed", message(exception, "录音保存失败"));
                currentRecordId = -1;
                currentState = STATE_IDLE;
                abandonAudioFocus();
                removeFloatingView();
                broadcastState();
                broadcastError(message(exception, "录音保存失败"));
                finishIfNoWork();
            }
        });
    }

    private void cancelRecording() {
        if (STATE_SAVING.equals(currentState) || STATE_IDLE.equals(currentState)) {
            return;
        }
        // State is reset synchronously. Only the row delete is queued, so it runs after any
        // executor work already queued for this take.
        long rowId = currentRecordId;
        // An upload in flight for the row then reports the cancellation, which releases its id.
        RecordRepository.getInstance(this).cancel(rowId);
        RECORDER.cancel();
        currentRecordId = -1;
        currentState = STATE_IDLE;
        abandonAudioFocus();
        removeFloatingView();
        broadcastState();
        executor.execute(() -> {
            // The row is read again by id, and nothing is deleted if it is already gone.
            RecordEntity task = dao.getById(rowId);
            if (task != null) {
                dao.delete(task);
            }
            finishIfNoWork();
        });
    }

    private void recoverIncompleteTasks() {
        executor.execute(() -> {
            List<RecordEntity> tasks = dao.getRecoverable();
            if (tasks.isEmpty()) {
                finishIfNoWork();
                return;
            }
            for (RecordEntity task : tasks) {
                // Skip the live recording and finished tasks that never sealed a clip
                if (task.localId == currentRecordId
                        || task.recordingCompleted && !TextUtils.isEmpty(task.clipDirectory)
                        && task.sealedClipCount <= 0) {
                    continue;
                }
                try {
                    // Only rows never marked complete and with a clip directory are rebuilt from
                    // disk. The stored sealed count is passed in, and the stored filePath is used
                    // when recovery yields no playback file.
                    if (!task.recordingCompleted && !TextUtils.isEmpty(task.clipDirectory)) {
                        WavRecorder.RecoveryResult result = WavRecorder.recoverInterruptedTask(
                                new File(task.clipDirectory), task.sealedClipCount);
                        String playbackPath = result.playbackFile == null
                                ? task.filePath : result.playbackFile.getAbsolutePath();
                        // Nothing recoverable means the row is marked failed and no upload is
                        // started.
                        if (result.sealedClipCount <= 0) {
                            dao.completeRecording(task.localId, 0, result.durationMs,
                                    playbackPath, "recording_failed");
                            continue;
                        }
                        dao.completeRecording(task.localId, result.sealedClipCount,
                                result.durationMs, playbackPath, "pending");
                    }
                    // Completed rows, and rows rebuilt above, get an upload pass.
                    processTask(task.localId);
                } catch (Exception exception) {
                    dao.updateUploadState(task.localId, "recording_failed",
                            message(exception, "录音恢复失败"));
                }
            }
            // If any upload passes were registered above, this leaves the service running.
            finishIfNoWork();
        });
    }

    private void processTask(long recordId) {
        // Ids of -1 or 0 are ignored, which covers a take with no row.
        if (recordId <= 0) {
            return;
        }
        // The id is added before the repository call, so finishIfNoWork cannot stop the service in
        // between.
        activeUploadIds.add(recordId);
        RecordRepository.getInstance(this).process(recordId, new RecordRepository.Callback() {
            @Override
            public void onChanged(RecordEntity task) {
                // A null status is treated as pending.
                String status = task.uploadStatus == null ? "pending" : task.uploadStatus;
                // A generated draft ends this row's work.
                if (task.draftGenerated) {
                    activeUploadIds.remove(recordId);
                    updateNotification("录音处理完成");
                    finishIfNoWork();
                } else if ("waiting_for_clip".equals(status)) {
                    activeUploadIds.remove(recordId);
                    // For the live take, the pass ends and the next sealed clip starts a new one.
                    // Once the take is no longer live, for example after stop resets
                    // currentRecordId to -1, the pass restarts at once to pick up the remaining
                    // clips.
                    if (currentRecordId == recordId) {
                        updateNotification("正在录音，等待下一片");
                    } else {
                        processTask(recordId);
                    }
                } else if ("processing".equals(status) || "creating_draft".equals(status)
                        || "uploaded".equals(status)) {
                    updateNotification("录音已上传，正在生成草稿");
                } else {
                    // Shows upload progress, for example 3/5 clips.
                    updateNotification("正在上传录音 " + task.uploadedClipCount
                            + "/" + task.sealedClipCount);
                }
            }

            @Override
            public void onError(RecordEntity task, String message) {
                activeUploadIds.remove(recordId);
                String status = task.uploadStatus == null ? "pending" : task.uploadStatus;
                // Cancellation and poll_failed or timeout statuses end the pass quietly. Other
                // errors notify and broadcast. Every error releases the id.
                boolean cancelled = RecordRepository.isCancellationMessage(message);
                boolean interruptedPoll = "poll_failed".equals(status) || "timeout".equals(status);
                if (!cancelled && !interruptedPoll) {
                    updateNotification("录音处理失败，稍后可继续");
                    broadcastError(message);
                }
                finishIfNoWork();
            }
        });
    }

    private void finishIfNoWork() {
        // Posted to the main thread so the check and stopSelf run in order with onStartCommand. It
        // stops only when idle, not starting and with no uploads in flight.
        mainHandler.post(() -> {
            if (STATE_IDLE.equals(currentState) && !startingRecording && activeUploadIds.isEmpty()) {
                // true also removes the ongoing notification.
                stopForeground(true);
                stopSelf();
            }
        });
    }

    private void ensureForeground(boolean recording, String text) {
        Notification notification = buildNotification(text);
        // From Q the foreground type is passed explicitly, and microphone is added only from R and
        // only while recording. Below Q the untyped overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (recording && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void requestAudioFocus() {
        if (audioManager != null) {
            // Requests exclusive transient focus on the music stream. Losses arrive at
            // focusListener.
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, currentState);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ACTION_ERROR).setPackage(getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, RecordActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open, flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("信通云录音")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void updateNotification(String text) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification(text));
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O. Low importance keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "录音服务", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台录音、分片上传与恢复状态");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    private void registerPhoneStateListener() {
        // Listens only if READ_PHONE_STATE was granted at creation. Otherwise calls do not pause a
        // take.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void unregisterPhoneStateListener() {
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Nulled so a second unregister does nothing.
            telephonyManager = null;
        }
    }

    private void showFloatingView() {
        // Needs Android M or later and overlay permission, and shows at most one bubble. Otherwise
        // minimize does nothing.
        if (floatingView != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !Settings.canDrawOverlays(this)) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(12);
        view.setBackgroundColor(0xDD2797FF);
        // A 72 dp square. For example, density 3.0 gives 216 px.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y pixel offsets from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 20;
        params.y = 300;
        // A tap opens the recording screen and removes the bubble.
        view.setOnClickListener(clickedView -> {
            startActivity(new Intent(this, RecordActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            removeFloatingView();
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;
            int startX;
            int startY;
            boolean moved;

            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // Stores the raw pointer and window position, and returns true to receive the rest
                // of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Moving more than 8 px on either axis marks a drag, and that stays set until
                    // the next down. The window follows the finger either way.
                    moved = moved || Math.abs(dx) > 8 || Math.abs(dy) > 8;
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    windowManager.updateViewLayout(touchedView, params);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) {
                        // The touch listener consumes every event, so a tap must call performClick
                        // to reach the click listener.
                        touchedView.performClick();
                    } else {
                        // Snap to the nearer horizontal edge after dragging
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // Example with width 1080 and view 216: at x=500 the centre 608 is at
                        // least 540, so x becomes 864. At x=200 the centre 308 is below 540, so x
                        // becomes 0.
                        params.x = params.x + touchedView.getWidth() / 2 >= screenWidth / 2
                                ? Math.max(0, screenWidth - touchedView.getWidth()) : 0;
                        windowManager.updateViewLayout(touchedView, params);
                    }
                    return true;
                }
                return true;
            }
        });
        floatingView = view;
        windowManager.addView(floatingView, params);
        // Removes any pending tick first, so only one ticker loop runs.
        floatingHandler.removeCallbacks(floatingTicker);
        floatingHandler.post(floatingTicker);
    }

    private void updateFloatingText() {
        if (floatingView instanceof TextView) {
            // Minutes are not wrapped into hours, so 3725 s shows as 62:05. Any state other than
            // paused or saving, including idle, is labelled as recording.
            long seconds = RECORDER.getDurationMs() / 1000;
            String time = String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
            String label = STATE_PAUSED.equals(currentState) ? "已暂停"
                    : STATE_SAVING.equals(currentState) ? "保存中" : "录音中";
            ((TextView) floatingView).setText(label + "\n" + time);
        }
    }

    private void removeFloatingView() {
        // The ticker is stopped first. removeView failures are swallowed, and floatingView is
        // always nulled so the ticker cannot reschedule.
        floatingHandler.removeCallbacks(floatingTicker);
        if (floatingView != null && windowManager != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception ignored) {
            }
        }
        floatingView = null;
    }

    private static String message(Exception exception, String fallback) {
        // The fallback is used when the message is null or only whitespace.
        return exception.getMessage() == null || exception.getMessage().trim().isEmpty()
                ? fallback : exception.getMessage();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterPhoneStateListener();
        removeFloatingView();
        abandonAudioFocus();
        // A live take is interrupted with its files kept, and the row is not marked complete here.
        if (STATE_RECORDING.equals(currentState) || STATE_PAUSED.equals(currentState)) {
            RECORDER.interruptAndKeepFiles();
            currentState = STATE_IDLE;
        }
        // Interrupts the running executor task and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }
}
