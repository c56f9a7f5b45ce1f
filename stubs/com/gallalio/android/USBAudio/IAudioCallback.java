/*
 * Stand-in for the callback interface of the USB audio library com.gallalio.android.USBAudio: it
 * receives the sound that USBAudio captures.
 */
package com.gallalio.android.USBAudio;

import java.nio.ByteBuffer;

public interface IAudioCallback {
    /** One buffer of 16-bit little-endian PCM, from position to limit. */
    void onAudio(ByteBuffer buffer);
}
