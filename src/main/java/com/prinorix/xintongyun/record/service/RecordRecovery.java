package com.prinorix.xintongyun.record.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prinorix.xintongyun.record.data.RecordDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Starts recovery of interrupted recordings in the background without holding an Activity. */
public final class RecordRecovery {
    /**
     * Stays true from a successful compareAndSet until the task's finally block, so at most one
     * scan is queued or running.
     */
    private static final AtomicBoolean SCANNING = new AtomicBoolean(false);
    private static final AtomicBoolean RESCAN_REQUESTED = new AtomicBoolean(false);
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private RecordRecovery() { }

    public static void schedule(Context context) {
        // Only the application context reaches the background task, so no Activity is kept alive.
        final Context appContext = context.getApplicationContext();
        if (!SCANNING.compareAndSet(false, true)) {
            // Another schedule request arrived while the current scan was in flight.
            // Do not drop it: run one more scan after the current scan finishes.
            RESCAN_REQUESTED.set(true);
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                if (!RecordDatabase.getInstance(appContext)
                        .recordDao().getRecoverable().isEmpty()) {
                    ContextCompat.startForegroundService(appContext,
                            new Intent(appContext, RecordForegroundService.class)
                                    .setAction(RecordForegroundService.ACTION_RECOVER));
                }
            } catch (Exception e) {
                Log.w("RecordRecovery", "暂时无法启动录音恢复", e);
            } finally {
                SCANNING.set(false);
                // SCANNING is cleared first so the recursive schedule can win its compareAndSet.
                // Any number of requests made during one scan collapse into a single rescan.
                if (RESCAN_REQUESTED.getAndSet(false)) {
                    schedule(appContext);
                }
            }
        });
    }
}
