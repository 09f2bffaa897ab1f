/*
 * Sets each test up as a freshly started process with a scripted device. The constructor starts
 * the record server, clears preferences, drops the RecordRepository, RecordCredentialStore and
 * RecordDatabase singletons through reflection, and installs a microphone that gives out only the
 * bytes speak() has granted. waitFor is the loop that moves everything along: it delivers queued
 * service starts to one ServiceController and idles the main looper until a condition holds.
 * kill() and close() both stop the service and its threads, but only close() closes the database.
 */
package com.prinorix.xintongyun.record;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.record.data.RecordDao;
import com.prinorix.xintongyun.record.data.RecordDatabase;
import com.prinorix.xintongyun.record.data.RecordEntity;
import com.prinorix.xintongyun.record.network.RecordCredentialStore;
import com.prinorix.xintongyun.record.network.RecordRepository;
import com.prinorix.xintongyun.record.service.RecordForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreStandIn;
import recordserver.RecordServer;

/**
 * Runs the recording part as a fresh process would on the stand-in record server: singletons
 * dropped, the device's key store and microphone played, started services delivered to the service.
 */
public final class RecordTestSupport {
    /**
     * 16000 samples per second times 2 bytes per mono 16-bit sample, the rate writeWav declares;
     * seconds times BYTE_RATE gives data bytes.
     */
    public static final int BYTE_RATE = 32000;
    /**
     * Static and atomic because the recorder's thread draws it down while the test thread adds to
     * it through speak(); it counts bytes not yet handed out.
     */
    private static final AtomicLong MICROPHONE_BYTES = new AtomicLong();

    public final Application app = RuntimeEnvironment.getApplication();
    public final RecordServer server;
    /**
     * Set by openPage(); openRecorder and lastJs read it, so openPage must come first.
     */
    public MainActivity page;
    /**
     * Null until a start is delivered or service() is called; stopService destroys it and nulls it
     * again.
     */
    private ServiceController<RecordForegroundService> service;
    private int startId;

    public RecordTestSupport() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = RecordServer.start();
        server.reset(2592000L);
        SPUtils.getInstance().clear(true);
        // Drops singletons an earlier test in this JVM left and closes its database, then the
        // microphone starts empty.
        dropProcess(true);
        MICROPHONE_BYTES.set(0);
        // The microphone: a 440 Hz-ish square tone, as much as speak() allows, then waiting.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // n is capped by the granted bytes; with none left the read sleeps 2 ms and
                // returns 0, so the recorder polls instead of spinning and the recording just
                // pauses.
                int n = (int) Math.min(size, MICROPHONE_BYTES.get());
                if (n <= 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                // Only odd bytes, the high byte of each little-endian 16-bit sample, are written;
                // the value flips every 36 bytes (18 samples), so one cycle is 36 samples, about
                // 444 Hz at 16 kHz.
                for (int i = 0; i + 1 < n; i += 2) {
                    buffer[offset + i + 1] = (byte) ((i / 36) % 2 == 0 ? 0x20 : 0xE0);
                }
                // Subtracting what was delivered makes speak() a budget: granting 70 s lets
                // exactly 2,240,000 bytes reach the recorder.
                MICROPHONE_BYTES.addAndGet(-n);
                return n;
            }
        });
    }

    /** Ends the test: the service is destroyed, the singletons' threads stopped and dropped. */
    public void close() throws Exception {
        // The service goes first, so nothing of it still runs when the singletons are dropped.
        stopService();
        SPUtils.getInstance().clear(true);
        dropProcess(true);
    }

    /** The service destroyed, as the system does; what its threads and handlers still held dies with it. */
    private void stopService() throws Exception {
        if (service == null) return;
        service.destroy();
        endThreads(service.get(), "executor", "mainHandler", "floatingHandler");
        service = null;
    }

    /** Ends the object's executor's work, and drops what its handlers still have queued. */
    private static void endThreads(Object owner, String executorName, String... handlerNames) throws Exception {
        // Fields are found by name, so renaming them in the owner breaks these tests with
        // NoSuchFieldException.
        Field executor = owner.getClass().getDeclaredField(executorName);
        executor.setAccessible(true);
        ((ExecutorService) executor.get(owner)).shutdownNow();
        ((ExecutorService) executor.get(owner)).awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        for (String name : handlerNames) {
            Field handler = owner.getClass().getDeclaredField(name);
            handler.setAccessible(true);
            ((android.os.Handler) handler.get(owner)).removeCallbacksAndMessages(null);
        }
    }

    /**
     * Kills the process while it runs: the service is destroyed and the singletons dropped. The
     * database connection stays, as the files on disk do (another one would find a dead process's
     * lock in this JVM).
     */
    public void kill() throws Exception {
        stopService();
        dropProcess(false);
    }

    private static void dropProcess(boolean closeDatabase) throws Exception {
        // The database comes last, so the other two singletons' threads have ended before it is
        // closed.
        for (Class<?> type : Arrays.asList(RecordRepository.class, RecordCredentialStore.class, RecordDatabase.class)) {
            Object instance = getStatic(type, "instance");
            if (instance instanceof RecordDatabase) {
                // On a kill the database singleton is neither closed nor nulled, so the next
                // getInstance returns the same open connection.
                if (!closeDatabase) continue;
                ((RecordDatabase) instance).close();
            } else if (instance instanceof RecordRepository) {
                endThreads(instance, "executor", "mainHandler");
            } else if (instance != null) {
                endThreads(instance, "executor");
            }
            // With instance null, the next getInstance builds a new object, as a new process
            // would.
            setStatic(type, "instance", null);
        }
        // currentState is static, so it is reset by hand; otherwise a killed recording would still
        // read as recording.
        setStatic(RecordForegroundService.class, "currentState", RecordForegroundService.STATE_IDLE);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Lets the microphone deliver this many seconds of sound. */
    public static void speak(double seconds) {
        // Rounds down to an even byte count so only whole 16-bit samples are granted; 70 s gives
        // 2,240,000 bytes, and grants add up across calls.
        MICROPHONE_BYTES.addAndGet((long) (seconds * BYTE_RATE) / 2 * 2);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public RecordDao dao() {
        return RecordDatabase.getInstance(app).recordDao();
    }

    /** Runs database work off the main thread, as Room requires. */
    public static <T> T background(Callable<T> work) {
        // The caller blocks on get() until the new thread finishes; any exception, the work's own
        // included, becomes an AssertionError that fails the test.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public RecordEntity row(long localId) {
        return background(() -> dao().getById(localId));
    }

    /** Signs in as the page does before opening the recorder; returns the credential. */
    public RecordCredentialStore.Credential signIn(String h5Token) {
        // Holds either the Credential or the failure message, so one non-null check covers both
        // callbacks.
        AtomicReference<Object> result = new AtomicReference<>();
        RecordCredentialStore.getInstance(app).ensureCredential(h5Token, false, new RecordCredentialStore.Callback() {
            @Override
            public void onSuccess(RecordCredentialStore.Credential credential) {
                result.set(credential);
            }

            @Override
            public void onFailure(String message) {
                result.set(message);
            }
        });
        waitFor("the token exchange", () -> result.get() != null);
        // Anything but a Credential means onFailure ran, and the test fails with its message.
        if (!(result.get() instanceof RecordCredentialStore.Credential)) fail("refused: " + result.get());
        return (RecordCredentialStore.Credential) result.get();
    }

    /** The main screen as the program starts it, and the bridge its page calls ("Android"). */
    public JavaScriptInterface openPage() throws Exception {
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge comes from the WebView's shadow under the name the page uses, so calls reach
        // the instance the page would.
        return (JavaScriptInterface) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    /** The page's openRecordPage call; returns the recorder screen's intent that it started. */
    public Intent openRecorder(JavaScriptInterface bridge, String tokenOrType) {
        // Cleared so an activity started earlier is not taken for the recorder screen.
        shadowOf(page).clearNextStartedActivities();
        bridge.openRecordPage(tokenOrType);
        AtomicReference<Intent> started = new AtomicReference<>();
        // Each poll takes the next started activity until one turns up; once started holds it, the
        // first clause ends the wait without taking more.
        waitFor("the recorder screen", () -> started.get() != null || started.compareAndSet(null, shadowOf(page).getNextStartedActivity()) && started.get() != null);
        return started.get();
    }

    /** The last script the page was given. */
    public String lastJs() {
        // Scripts are posted to the main looper, so it is idled before the last one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** The service as the system runs it: each start command the app sent is delivered to it. */
    public RecordForegroundService service() {
        // Built and created once; later starts reach the same instance, as with a running service.
        if (service == null) service = Robolectric.buildService(RecordForegroundService.class).create();
        return service.get();
    }

    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service();
            // Each queued start is delivered in order with a new start id and no flags.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        // 30 s of wall time; a timeout fails the test with the name given.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            deliverStartedServices();
            ShadowLooper.idleMainLooper();
            try {
                // The pause lets background threads progress between rounds of service delivery
                // and main-looper work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more round after the condition holds, so main-thread work posted by the last change
        // runs before the test goes on.
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** A canonical 16 kHz mono 16-bit WAV with this much sound, as older versions saved them. */
    public static File writeWav(File file, int dataBytes) throws Exception {
        // A 44-byte header then dataBytes of zeros: 130 s of sound is 4,160,000 data bytes in a
        // 4,160,044-byte file.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + dataBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + dataBytes); fmt declares PCM (1), one
        // channel, 16000 Hz, BYTE_RATE, block align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(BYTE_RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), wav.array());
        return file;
    }

    /** Inserts a task row as the app (or an older version of it) left it. */
    public long insert(RecordEntity row) {
        return background(() -> dao().insert(row));
    }

    /** The id of the only recording task. */
    public long onlyTaskId() {
        java.util.List<RecordEntity> all = background(() -> dao().getAll());
        assertNotNull(all);
        // Fails unless exactly one task exists, so a second task started by mistake is caught.
        if (all.size() != 1) fail("expected one task, found " + all.size());
        return all.get(0).localId;
    }
}
