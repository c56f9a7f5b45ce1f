/*
 * Runs a real Recorder under Robolectric through two back-to-back recordings with one video frame
 * and one sound chunk each. It then polls two counters to check that each file gets exactly one
 * onFinish and ends up non-empty.
 */
package com.gallalio.android.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsAgainRightAfterStopAndFinishesEachFileOnce() throws Exception {
        final Recorder recorder = new Recorder(RuntimeEnvironment.getApplication());
        final AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        // 640*480*3/2 = 460800 bytes is one frame at 12 bits per pixel; 4096 sound bytes are 2048
        // mono 16-bit sample frames.
        final byte[] frame = new byte[640 * 480 * 3 / 2], sound = new byte[4096];
        final File a = new File(folder.getRoot(), "a.mp4"), b = new File(folder.getRoot(), "b.mp4");

        assertTrue(recorder.startRecordingToPath(a.getPath(), 640, 480, 44100, 1));
        recorder.encodeFrame(frame, 640, 480);
        recorder.encodeAudio(sound, sound.length);
        recorder.stop(first::incrementAndGet);
        // Starts before the first file has finished, which works because finishing runs on a
        // thread of its own.
        assertTrue(recorder.startRecordingToPath(b.getPath(), 640, 480, 44100, 1));
        assertEquals(b.getPath(), recorder.getPath());
        recorder.encodeFrame(frame, 640, 480);
        recorder.encodeAudio(sound, sound.length);
        recorder.stop(second::incrementAndGet);
        // The recorder is already detached, so this second stop must not call the listener again.
        recorder.stop(second::incrementAndGet);

        final long end = System.currentTimeMillis() + 5000;
        while ((first.get() == 0 || second.get() == 0) && System.currentTimeMillis() < end) Thread.sleep(10);
        // An extra wait so that a late duplicate onFinish would still be counted.
        Thread.sleep(200);
        assertEquals(1, first.get());
        assertEquals(1, second.get());
        assertTrue(a.length() > 0);
        assertTrue(b.length() > 0);
    }
}
