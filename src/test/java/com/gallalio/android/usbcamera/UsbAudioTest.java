/*
 * Starts the app under Robolectric with stubbed USB devices and checks where its sound comes from.
 * A camera with USB audio is played through an AudioTrack and reaches the AAC encoder when
 * recording. One without USB audio falls back to AudioRecord. A direct onAudio call shows how the
 * playback rate falls back.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.gallalio.android.USBAudio.USBAudio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/** USB audio, and the playback rate AudioCallbackHandler picks. */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioTest {
    private App app;
    private USBCameraService service;

    /**
     * Each test sets only one of the two, so both are checked for null.
     */
    @After
    public void tearDown() {
        if (app != null) app.stop();
        if (service != null) service.onDestroy();
    }

    @Test
    public void cameraSoundIsPlayedBackAndRecorded() {
        final AtomicLong played = new AtomicLong(), encoded = new AtomicLong();
        // Counts the bytes written to any AudioTrack, so played > 0 means the camera sound reached
        // playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // A fake AAC encoder that copies its input to its output and counts the bytes it was fed.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    encoded.addAndGet(in.remaining());
                    out.put(in);
                }));
        App.setPreference("preferred_usb_audio_input", true);
        app = App.start();
        app.plugCamera("Test Camera", true);
        App.waitFor(() -> app.service.usbAudio.isRunning() && app.service.audioTrack != null && played.get() > 0);
        // Playback is running yet no AudioRecord exists, so the camera, not the microphone, is the
        // sound source.
        assertNull(app.service.audioRecord);

        app.service.toggleRecord();
        assertTrue(app.service.isRecording());
        App.waitFor(() -> encoded.get() > 0);
    }

    @Test
    public void cameraWithoutAudioInterfaceUsesMicrophone() {
        App.slowMicrophone();
        App.setPreference("preferred_usb_audio_input", true);
        app = App.start();
        app.plugCamera("Test Camera", false);
        assertNull(app.service.usbAudio);
        assertNotNull(app.service.audioRecord);
    }

    /** A rate not a multiple of 1000 becomes the last supported one that is; with none listed the frame is dropped. */
    @Test
    public void playbackRateFallsBackToLastSupportedMultipleOf1000() {
        service = Robolectric.buildService(USBCameraService.class).create().get();
        service.usbAudio = new USBAudio();
        service.usbAudio.setSampleRate(44100);
        // 882 bytes are 441 mono 16-bit frames, which is 10 ms at 44100 Hz. Of the stub's 16000,
        // 44100 and 48000, only 16000 and 48000 are multiples of 1000, so the last of them, 48000,
        // is chosen.
        service.audioCallback.onAudio(ByteBuffer.allocate(882));
        assertEquals(48000, service.usbAudio.getSampleRate());
        assertEquals(48000, service.audioTrack.getSampleRate());

        service.releaseCamera();
        service.usbAudio = new USBAudio() {
            @Override
            public int[] getSupportSampleRates() {
                return new int[0];
            }
        };
        service.usbAudio.setSampleRate(44100);
        service.audioCallback.onAudio(ByteBuffer.allocate(882));
        assertNull(service.audioTrack);
    }
}
