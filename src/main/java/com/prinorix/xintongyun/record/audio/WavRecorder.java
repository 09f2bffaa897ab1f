/*
 * Turns microphone capture into numbered WAV clips plus one joined playback file. start opens the
 * mic and the first clip, then launches a capture thread that reads, writes and seals clips.
 * pause, resume, stop, cancel and interruptAndKeepFiles change the same state from other threads
 * under the lock object, and the last three go through halt, which waits for the capture thread to
 * end. Clip numbers continue across sessions in one directory.
 */
package com.prinorix.xintongyun.record.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Records the microphone through AudioRecord into 60-second clips, each a standalone
 * little-endian 16-bit mono PCM WAV (clip_0.wav, clip_1.wav, ...). A clip's header is written with
 * its sizes when it is sealed; until then it holds zero sizes, which recoverInterruptedTask repairs.
 * The clip listener runs on the capture thread, never on the main thread, and gets the cumulative
 * duration of everything recorded so far.
 */
public class WavRecorder {

    /**
     * Called once for each clip that fills 60 seconds during capture, never for the partial clip
     * that stop seals. durationMs includes earlier sessions and any bytes already written to the
     * next clip.
     */
    public interface ClipListener {
        void onClipSealed(int clipIndex, File clipFile, long durationMs);
    }

    /**
     * sealedClipCount counts every sealed clip in the directory from clip_0, not only this
     * session's; playbackFile is null when the count is 0.
     */
    public static final class StopResult {
        public final File playbackFile;
        public final int sealedClipCount;

        StopResult(File playbackFile, int sealedClipCount) {
            this.playbackFile = playbackFile;
            this.sealedClipCount = sealedClipCount;
        }
    }

    public static final class RecoveryResult {
        public final File playbackFile;
        public final int sealedClipCount;
        public final long durationMs;

        RecoveryResult(File playbackFile, int sealedClipCount, long durationMs) {
            this.playbackFile = playbackFile;
            this.sealedClipCount = sealedClipCount;
            this.durationMs = durationMs;
        }
    }

    static final int SAMPLE_RATE = 16000;
    static final int BLOCK_ALIGN = 2;
    /**
     * 16000 samples per second times 2 bytes per mono 16-bit sample gives 32000 bytes per second.
     */
    static final int BYTE_RATE = SAMPLE_RATE * BLOCK_ALIGN;
    static final int HEADER_SIZE = 44;
    /**
     * 60 * 32000 = 1,920,000 data bytes per clip, so a full sealed clip is 1,920,044 bytes on
     * disk.
     */
    static final long CLIP_DATA_BYTES = 60L * BYTE_RATE;
    private static final String PLAYBACK_NAME = "recording.wav";

    /**
     * Guards every field below; recordedBytes and powerLevel are volatile because getDurationMs
     * and getCurrentPowerLevel read them without the lock.
     */
    private final Object lock = new Object();
    private AudioRecord audioRecord;
    private Thread captureThread;
    private volatile boolean running;
    private volatile boolean paused;
    private File directory;
    private ClipListener listener;
    private int firstClipIndex;
    /**
     * Index of the clip open for writing; sealClip advances it, so once stop has sealed the last
     * clip it equals the number of sealed clips.
     */
    private int clipIndex;
    private RandomAccessFile clipOutput;
    private long clipDataBytes;
    private volatile long recordedBytes;
    private volatile float powerLevel;

    public static File clipFile(File clipDir, int index) {
        return new File(clipDir, "clip_" + index + ".wav");
    }

    @SuppressLint("MissingPermission")
    public void start(Context context, File dir, int firstClip, ClipListener clipListener) throws Exception {
        synchronized (lock) {
            if (running) {
                throw new IllegalStateException("录音已在进行");
            }
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least a tenth of a second of audio (32000 / 10 = 3200 bytes), or more if the
            // platform minimum is larger.
            int bufferSize = Math.max(minBuffer, BYTE_RATE / 10);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new Exception("麦克风不可用");
            }
            directory = dir;
            listener = clipListener;
            firstClipIndex = firstClip;
            clipIndex = firstClip;
            // Seeding from clips 0 to firstClip - 1 makes the duration carry on from earlier
            // sessions; two full clips start it at 3,840,000 bytes, which is 120000 ms.
            recordedBytes = sealedBytes(dir, firstClip);
            powerLevel = 0f;
            paused = false;
            try {
                // openClip truncates clip_firstClip, so an unsealed clip left at that index must
                // be recovered before starting again.
                openClip();
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new Exception("麦克风被占用");
                }
            } catch (Exception e) {
                record.release();
                closeQuietly();
                clipFile(dir, clipIndex).delete();
                throw e;
            }
            audioRecord = record;
            running = true;
            byte[] buffer = new byte[bufferSize];
            captureThread = new Thread(() -> capture(record, buffer), "WavRecorder");
            captureThread.start();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (!running || paused) return;
            // The capture thread may still be inside read; when it then finds paused set, it drops
            // that data and parks in wait.
            paused = true;
            powerLevel = 0f;
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public boolean resume() {
        synchronized (lock) {
            if (!running) return false;
            if (!paused) return true;
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                return false;
            }
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            paused = false;
            lock.notifyAll();
            return true;
        }
    }

    /** Seals the last partial clip and joins all sealed clips into the playback file. */
    public StopResult stop() throws Exception {
        File dir;
        int sealed;
        synchronized (lock) {
            if (!halt()) {
                throw new IllegalStateException("没有进行中的录音");
            }
            dir = directory;
            // A clip with no data yet, such as one opened right after a 60-second seal, is deleted
            // instead of sealed empty.
            if (clipDataBytes > 0) {
                sealClip();
            } else {
                closeQuietly();
                clipFile(dir, clipIndex).delete();
            }
            // 150 s recorded from clip_0 seals clips 0 and 1 during capture and clip 2 here, so
            // sealed is 3 and the playback holds 4,800,000 data bytes.
            sealed = clipIndex;
        }
        // The join runs after the lock is released, so other calls don't wait for the copy.
        return new StopResult(sealed > 0 ? buildPlayback(dir, sealed) : null, sealed);
    }

    /** Stops and deletes this session's clips; safe to call when idle. */
    public void cancel() {
        synchronized (lock) {
            if (!halt()) return;
            closeQuietly();
            // Only this session's clips, from firstClipIndex to the open one, are removed; earlier
            // sessions' clips stay, although the duration then reads 0.
            for (int i = firstClipIndex; i <= clipIndex; i++) {
                clipFile(directory, i).delete();
            }
            new File(directory, PLAYBACK_NAME).delete();
            recordedBytes = 0;
        }
    }

    /** Stops capturing and leaves the current clip unsealed on disk for recovery. */
    public void interruptAndKeepFiles() {
        synchronized (lock) {
            // Closing without sealClip leaves the open clip's header at zero sizes and clipIndex
            // unchanged.
            if (halt()) closeQuietly();
        }
    }

    public long getDurationMs() {
        // Integer division rounds down: 48,000 bytes give 1500 ms.
        return recordedBytes * 1000L / BYTE_RATE;
    }

    public float getCurrentPowerLevel() {
        return powerLevel;
    }

    /**
     * Seals the clips from sealedCount on that a killed session left with placeholder headers,
     * deleting an empty one, and rebuilds the playback file from all sealed clips.
     */
    public static RecoveryResult recoverInterruptedTask(File dir, int sealedCount) throws Exception {
        int count = sealedCount;
        // Walks upward from clip_sealedCount while each file exists; count ends as the total
        // number of sealed clips.
        for (File clip = clipFile(dir, count); clip.isFile(); clip = clipFile(dir, ++count)) {
            // Drops the header and rounds down to whole samples: a 1,000,047-byte file keeps
            // 1,000,002 data bytes and is cut to 1,000,046 bytes.
            long dataBytes = (clip.length() - HEADER_SIZE) / BLOCK_ALIGN * BLOCK_ALIGN;
            // A clip with no whole sample is deleted and ends the walk, so any higher-numbered
            // clips are left untouched.
            if (dataBytes <= 0) {
                clip.delete();
                break;
            }
            try (RandomAccessFile file = new RandomAccessFile(clip, "rw")) {
                file.setLength(HEADER_SIZE + dataBytes);
                file.seek(0);
                file.write(header(dataBytes));
            }
        }
        // Clips below sealedCount are taken as already sealed and are only counted here.
        long durationMs = sealedBytes(dir, count) * 1000L / BYTE_RATE;
        return new RecoveryResult(count > 0 ? buildPlayback(dir, count) : null, count, durationMs);
    }

    private void capture(AudioRecord record, byte[] buffer) {
        while (true) {
            int read;
            // The wait holds the lock, but read below runs outside it, so pause and stop never
            // wait for a read to finish.
            synchronized (lock) {
                while (running && paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) return;
            }
            read = record.read(buffer, 0, buffer.length);
            if (read <= 0) continue;
            File sealedFile = null;
            int sealedIndex = -1;
            synchronized (lock) {
                // The state may have changed during read; data read across a pause or a stop is
                // thrown away.
                if (!running || paused) continue;
                try {
                    int offset = 0;
                    while (offset < read) {
                        // Writes only as much as the clip has room for: with 1,918,400 bytes in
                        // the clip and a 3,200-byte read, 1,600 bytes finish it and 1,600 start
                        // the next.
                        int length = (int) Math.min(read - offset, CLIP_DATA_BYTES - clipDataBytes);
                        clipOutput.write(buffer, offset, length);
                        clipDataBytes += length;
                        recordedBytes += length;
                        offset += length;
                        if (clipDataBytes >= CLIP_DATA_BYTES) {
                            sealedIndex = clipIndex;
                            sealedFile = clipFile(directory, clipIndex);
                            sealClip();
                            openClip();
                        }
                    }
                } catch (IOException e) {
                    Log.e("WavRecorder", "写入录音分片失败", e);
                }
                powerLevel = level(buffer, read);
            }
            // The listener runs on this thread outside the lock, so it may call stop or pause;
            // halt then skips waiting on its own thread.
            if (sealedFile != null && listener != null) {
                try {
                    listener.onClipSealed(sealedIndex, sealedFile, getDurationMs());
                } catch (RuntimeException e) {
                    Log.e("WavRecorder", "分片回调失败", e);
                }
            }
        }
    }

    /** Ends capture and releases the microphone; false when nothing was running. */
    private boolean halt() {
        // Must be called with the lock held, because it uses lock.wait and notifyAll.
        if (!running) return false;
        running = false;
        paused = false;
        powerLevel = 0f;
        // Wakes a capture thread parked by pause so that it sees running false and returns.
        lock.notifyAll();
        try {
            audioRecord.stop();
        } catch (IllegalStateException ignored) {
        }
        Thread thread = captureThread;
        captureThread = null;
        // Skipped when halt runs on the capture thread itself, for example from a listener,
        // because a thread can't see itself finish.
        if (thread != null && thread != Thread.currentThread()) {
            // wait releases the lock, which the capture thread needs to finish its last write.
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        return true;
    }

    private void openClip() throws IOException {
        clipOutput = new RandomAccessFile(clipFile(directory, clipIndex), "rw");
        // setLength(0) clears any older file of the same name before the zero-size placeholder
        // header is written.
        clipOutput.setLength(0);
        clipOutput.write(header(0));
        clipDataBytes = 0;
    }

    private void sealClip() throws IOException {
        // Replaces the placeholder header with the real sizes, then moves clipIndex on to the next
        // clip.
        clipOutput.seek(0);
        clipOutput.write(header(clipDataBytes));
        clipOutput.close();
        clipOutput = null;
        clipIndex++;
    }

    private void closeQuietly() {
        if (clipOutput != null) {
            try {
                clipOutput.close();
            } catch (IOException ignored) {
            }
            clipOutput = null;
        }
    }

    private static long sealedBytes(File dir, int count) {
        // Sums file length minus the 44-byte header for clip_0 to count - 1; a missing file has
        // length 0 and adds nothing.
        long total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.max(0, clipFile(dir, i).length() - HEADER_SIZE);
        }
        return total;
    }

    private static File buildPlayback(File dir, int count) throws IOException {
        File playback = new File(dir, PLAYBACK_NAME);
        // Truncated and rebuilt on every call: the header with the summed size comes first, then
        // each clip's data in index order.
        try (RandomAccessFile output = new RandomAccessFile(playback, "rw")) {
            output.setLength(0);
            output.write(header(sealedBytes(dir, count)));
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < count; i++) {
                try (InputStream input = new FileInputStream(clipFile(dir, i))) {
                    input.skip(HEADER_SIZE);
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, n);
                    }
                }
            }
        }
        return playback;
    }

    /** The 44-byte canonical header: RIFF size, fmt (PCM, mono, 16 kHz, 16 bit), data size. */
    static byte[] header(long dataBytes) {
        byte[] h = new byte[HEADER_SIZE];
        put(h, 0, "RIFF");
        // The RIFF size is the file length minus 8, that is 36 header bytes plus the data, so
        // 1,920,036 for a full clip.
        putInt(h, 4, 36 + dataBytes);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        // Two-byte fields set only their low byte, and the high byte keeps the array's initial
        // zero; 1 at offset 20 means PCM and 1 at offset 22 means one channel.
        h[20] = 1;
        h[22] = 1;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, BYTE_RATE);
        h[32] = BLOCK_ALIGN;
        h[34] = 16;
        put(h, 36, "data");
        putInt(h, 40, dataBytes);
        return h;
    }

    private static void put(byte[] target, int offset, String fourCc) {
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) fourCc.charAt(i);
    }

    private static void putInt(byte[] target, int offset, long value) {
        // Writes the low byte first (little-endian) and keeps only the low 32 bits, so 16000 is
        // written as hex 80 3E 00 00.
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) (value >>> (8 * i));
    }

    /** RMS of the 16-bit little-endian samples, from 0 (silence) to 1 (full scale). */
    private static float level(byte[] buffer, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to unsigned; the high byte stays signed, so the shift carries
            // the sign and bytes 00 80 give -32768.
            short sample = (short) ((buffer[2 * i] & 0xFF) | (buffer[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        // Dividing by 32768 makes a full-scale square wave give 1.0; an odd trailing byte is
        // ignored.
        return samples == 0 ? 0f : (float) (Math.sqrt(sum / samples) / 32768.0);
    }
}
