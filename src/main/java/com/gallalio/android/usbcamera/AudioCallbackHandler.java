/*
 * Receives raw audio chunks from the USB audio source and copies each one into a byte array owned
 * by the service. When playback is enabled it plays the chunk through an AudioTrack that is built
 * on first use, then hands the same bytes to the service. All the state it touches lives on the
 * service: the buffer, the track, the playback flag and the useUsbAudio marker.
 */
package com.gallalio.android.usbcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.gallalio.android.USBAudio.IAudioCallback;

import java.nio.ByteBuffer;

final class AudioCallbackHandler implements IAudioCallback {
    final USBCameraService service;

    AudioCallbackHandler(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onAudio(final ByteBuffer bb) {
        // Chunks that arrive while the service holds no USB audio source are dropped, and
        // onAudioData is not called for them.
        if (service.usbAudio != null) {
            service.useUsbAudio = true;
            final int size = bb.remaining();
            // The array only ever grows and is reused when it is big enough. After a 4096-byte
            // chunk, a 2048-byte chunk fills only the first 2048 bytes and leaves earlier bytes
            // after them, so size is passed to every consumer.
            if (service.audioBuffer == null || service.audioBuffer.length < size) {
                service.audioBuffer = new byte[size];
            }
            // Reading moves the ByteBuffer's position up to its limit.
            bb.get(service.audioBuffer, 0, size);
            // When playback is switched off, the track is released here on the next chunk. When it
            // is switched back on, the block below builds a new track.
            if (!service.playbackEnabled && service.audioTrack != null) {
                service.audioTrack.stop();
                service.audioTrack.release();
                service.audioTrack = null;
            }
            if (service.audioTrack == null && service.playbackEnabled) {
                int sampleRate = service.usbAudio.getSampleRate();
                if (sampleRate <= 0 || (sampleRate % 1000) != 0) {
                    final int[] supportSampleRates = service.usbAudio.getSupportSampleRates();
                    if (supportSampleRates == null || supportSampleRates.length <= 0) {
                        // With no supported rates, this chunk is neither played nor passed to
                        // onAudioData.
                        return;
                    }
                    // last supported rate that is a multiple of 1000, else keep the current one
                    int max = sampleRate;
                    for (final int sr : supportSampleRates) {
                        if ((sr % 1000) == 0) max = sr;
                    }
                    // Example: with a current rate of 0 and supported rates {44100, 22050},
                    // neither rate is a multiple of 1000, so max stays 0 and the last rate, 22050,
                    // is chosen.
                    if (max <= 0)
                        max = supportSampleRates[supportSampleRates.length - 1];
                    sampleRate = max;
                    service.usbAudio.setSampleRate(sampleRate);
                }
                final int channelConfig = service.usbAudio.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                // The rate is read again so the track uses the rate the source actually holds
                // after setSampleRate.
                sampleRate = service.usbAudio.getSampleRate();
                // The track buffer is at least one chunk long, so a chunk larger than the platform
                // minimum still fits in a single write.
                final int minBufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT), size);
                service.audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                service.audioTrack.play();
            }
            if (service.audioTrack != null) service.audioTrack.write(service.audioBuffer, 0, size);
            service.onAudioData(service.audioBuffer, size);
        }
    }
}
