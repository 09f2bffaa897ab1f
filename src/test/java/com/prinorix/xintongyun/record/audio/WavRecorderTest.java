/*
 * Checks WavRecorder's clip sealing and crash recovery, and WavClipper's cutting, against the
 * bytes on disk. Each test records into Records/note under the app's files, feeding the microphone
 * through RecordTestSupport.speak and waiting on the recorder's duration. assertWav then reads a
 * file back and checks its length and every header field.
 */
package com.prinorix.xintongyun.record.audio;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.prinorix.xintongyun.record.RecordTestSupport;
import com.prinorix.xintongyun.record.network.WavClipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Clip counting and the WAV headers: the recorder's clips, recovery, and the legacy cutter. */
@RunWith(RobolectricTestRunner.class)
public class WavRecorderTest {
    private RecordTestSupport support;
    private File directory;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
        directory = new File(support.app.getFilesDir(), "Records/note");
        directory.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    /** A standalone 16 kHz mono 16-bit PCM WAV holding exactly this much sound. */
    private static void assertWav(File file, long dataBytes) throws Exception {
        // Fields are read in header order, so a shifted field fails; the RIFF size must be the
        // length minus 8, and fmt must read 16, PCM 1, mono, 16000 Hz, 32000 bytes/s, block align
        // 2, 16 bits.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + dataBytes, wav.capacity());
        byte[] id = new byte[4];
        wav.get(id);
        assertEquals("RIFF", new String(id));
        assertEquals(wav.capacity() - 8, wav.getInt());
        wav.get(id);
        assertEquals("WAVE", new String(id));
        wav.get(id);
        assertEquals("fmt ", new String(id));
        assertEquals(Arrays.asList(16, 1, 1, 16000, 32000, 2, 16), Arrays.asList(wav.getInt(), (int) wav.getShort(),
                (int) wav.getShort(), wav.getInt(), wav.getInt(), (int) wav.getShort(), (int) wav.getShort()));
        wav.get(id);
        assertEquals("data", new String(id));
        assertEquals(dataBytes, wav.getInt());
    }

    private WavRecorder record(List<String> sealed, int seconds) throws Exception {
        WavRecorder recorder = new WavRecorder();
        // Records from clip 0; the callback notes each sealed clip's index, file name, cumulative
        // duration and whether it ran on the main looper.
        recorder.start(support.app, directory, 0, (index, clip, durationMs) ->
                sealed.add(index + " " + clip.getName() + " " + durationMs + " " + (Looper.myLooper() == Looper.getMainLooper())));
        RecordTestSupport.speak(seconds);
        // waitFor pumps the main looper while the recorder's thread draws the granted bytes.
        support.waitFor(seconds + " s", () -> recorder.getDurationMs() >= seconds * 1000L);
        return recorder;
    }

    @Test
    public void clipsSealEverySixtySecondsOffTheMainThreadWithTheCumulativeDuration() throws Exception {
        List<String> sealed = Collections.synchronizedList(new ArrayList<>());
        WavRecorder recorder = record(sealed, 150);
        WavRecorder.StopResult result = recorder.stop();

        // 150 s seals clips 0 and 1 at 60000 and 120000 ms, both off the main thread; stop() seals
        // the 30 s remainder as a third clip without a callback.
        assertEquals(Arrays.asList("0 clip_0.wav 60000 false", "1 clip_1.wav 120000 false"), sealed);
        assertEquals(3, result.sealedClipCount);
        assertEquals(150000, recorder.getDurationMs());
        assertWav(WavRecorder.clipFile(directory, 0), 60 * 32000);
        assertWav(WavRecorder.clipFile(directory, 1), 60 * 32000);
        assertWav(WavRecorder.clipFile(directory, 2), 30 * 32000);
        // The playback file holds all three clips: 150 × 32000 = 4,800,000 data bytes.
        assertWav(result.playbackFile, 150 * 32000);
    }

    @Test
    public void anInterruptedClipIsSealedFromWhatReachedTheDisk() throws Exception {
        WavRecorder recorder = record(Collections.synchronizedList(new ArrayList<>()), 70);
        // Stops with clip 1 still open on disk, as a kill would leave it.
        recorder.interruptAndKeepFiles();
        // One appended byte leaves half a 16-bit sample at the end; recovery must drop it and seal
        // clip 1 with exactly 10 s (320,000 bytes).
        try (FileOutputStream halfSample = new FileOutputStream(WavRecorder.clipFile(directory, 1), true)) {
            halfSample.write(7);
        }

        // Given that one clip is already sealed, recovery seals the open one: two clips and 70000
        // ms.
        WavRecorder.RecoveryResult result = WavRecorder.recoverInterruptedTask(directory, 1);
        assertEquals(2, result.sealedClipCount);
        assertEquals(70000, result.durationMs);
        assertWav(WavRecorder.clipFile(directory, 1), 10 * 32000);
        assertWav(result.playbackFile, 70 * 32000);
    }

    @Test
    public void aLegacyWavIsCutIntoAsManyAlignedClipsAsItsSoundNeeds() throws Exception {
        File exact = RecordTestSupport.writeWav(new File(directory, "exact.wav"), 120 * 32000);
        // 120 s exactly fills two 60 s clips.
        assertEquals(2, WavClipper.open(exact).getTotalClipCount());

        // Two more bytes, one sample frame, need a third clip, which holds just those 2 bytes.
        File oneFrameMore = RecordTestSupport.writeWav(new File(directory, "more.wav"), 120 * 32000 + 2);
        WavClipper clipper = WavClipper.open(oneFrameMore);
        assertEquals(3, clipper.getTotalClipCount());
        assertWav(clipper.createClip(new File(directory, "cut"), 0), 60 * 32000);
        assertWav(clipper.createClip(new File(directory, "cut"), 2), 2);
    }
}
