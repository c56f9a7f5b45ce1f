/*
 * Records H.264 video and optional AAC sound into one MPEG-4 muxer per recording. A start method
 * builds a Recording from a muxer, a VideoRecorder and a sound encoder, and starts it. Only if
 * that succeeds does it publish the Recording in the volatile recording field, and frames and PCM
 * then go to whichever Recording that field holds. stop clears the field under the lock and gives
 * the detached Recording to a new thread, which ends the sound, stops the video, releases the
 * muxer and calls the FinishListener. Starting, stopping, setSwapUv and encodeAudio share the
 * object's lock, while the getters and encodeFrame read the field once without it.
 */
package com.gallalio.android.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.gallalio.android.usbcamera.StoragePathHelper;

import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

/**
 * Records one MPEG-4 file at a time. Video is VideoRecorder's H.264 track; when a sample rate is
 * given, the 16-bit PCM passed to encodeAudio is encoded to AAC as a second track of the same
 * muxer. stop() returns at once and finishes the file on a thread of its own, so the next
 * recording can start right away.
 */
public final class Recorder {
    // The AAC sampling frequency index is the position in this list (ISO 14496-3).
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Needed only for document recordings: it opens the descriptor and resolves the document's
     * path.
     */
    private final Context context;
    /**
     * Written only under the lock, by start on success and by stop; volatile so the unlocked
     * readers see the latest Recording or null without taking the lock.
     */
    private volatile Recording recording;
    /**
     * Guarded by the lock and read only when a recording starts, so a change takes effect from the
     * next recording on.
     */
    private boolean swapUv = false;

    public Recorder(Context context) {
        this.context = context;
    }

    /**
     * Takes the "hw_uv_reversed" preference: each later recording swaps U and V through
     * VideoRecorder.setSwapUv, which only the encoder path below Lollipop reads.
     */
    public final synchronized void setSwapUv(boolean swapUv) {
        this.swapUv = swapUv;
    }

    /**
     * Any failure, from creating the muxer at the path to starting the encoders, comes back as
     * false; start has already released whatever it built.
     */
    public final synchronized boolean startRecordingToPath(String path, int width, int height, int sampleRate, int channels) {
        try {
            return start(new Recording(new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), path, null, null),
                    width, height, sampleRate, channels);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes through a descriptor from the content resolver, which MediaMuxer takes from API 26,
     * so below that nothing starts.
     */
    public final synchronized boolean startRecordingToDocument(DocumentFile document, int width, int height, int sampleRate, int channels) {
        if (document == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        // Declared outside the try so the catch can close it if the path lookup or the muxer
        // constructor throws; once the Recording exists, its release closes it instead.
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(document.getUri(), "rw");
            // The path JpegWriter gives a document too: the tree's directory plus the file name.
            final String path = StoragePathHelper.getTreeDocumentPath(document.getUri(), context) + "/" + document.getName();
            return start(new Recording(new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), path, document, pfd),
                    width, height, sampleRate, channels);
        } catch (Exception e) {
            IOUtils.closeQuietly(pfd);
            return false;
        }
    }

    /**
     * Publishes the Recording only after both encoders have started; on failure it frees the
     * codec, muxer and descriptor, so the caller is left holding nothing open.
     */
    private boolean start(Recording r, int width, int height, int sampleRate, int channels) {
        if (r.start(width, height, sampleRate, channels, swapUv)) {
            recording = r;
            return true;
        }
        r.release();
        return false;
    }

    public final boolean isRecording() {
        return recording != null;
    }

    public final boolean isVideoEncoderReady() {
        // Copying the field into a local keeps a concurrent stop from nulling it between the check
        // and the call.
        final Recording r = recording;
        return r != null && r.video.isRecording();
    }

    public final boolean isAudioEncoderReady() {
        final Recording r = recording;
        // audioCodec is set only when a sample rate above zero was given, so this is false for
        // silent recordings.
        return r != null && r.audioCodec != null;
    }

    /**
     * Not synchronized here: VideoRecorder's own lock keeps a frame and stopRecording apart.
     */
    public final void encodeFrame(byte[] data, int width, int height) {
        final Recording r = recording;
        if (r != null) r.video.encodeFrame(data, width, height);
    }

    public final synchronized void encodeAudio(byte[] data, int length) {
        // Because the check and the encoding happen under the lock, no PCM reaches the detached
        // Recording's codec once stop returns, and the finishing thread then has that codec to
        // itself.
        if (recording != null && recording.audioCodec != null)
            recording.encodeAudio(data, length);
    }

    public final String getPath() {
        final Recording r = recording;
        return r != null ? r.path : null;
    }

    public final DocumentFile getDocumentFile() {
        final Recording r = recording;
        return r != null ? r.document : null;
    }

    /**
     * Detaches the recording and finishes it on a new thread, which calls listener.onFinish once
     * the file is closed, whether or not that went well.
     */
    public final synchronized void stop(FinishListener listener) {
        final Recording r = recording;
        // A second stop, or a stop before any start, returns here and the listener is never
        // called.
        if (r == null) return;
        recording = null;
        r.listener = listener;
        new Thread(r, "Recorder finish").start();
    }

    // AudioSpecificConfig for AAC LC: 5 bits object type 2, 4 bits rate index, 4 bits channels,
    // 3 zero bits. 44100 Hz stereo gives 0x12 0x10.
    private static ByteBuffer audioSpecificConfig(int sampleRate, int channels) {
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                // Example 48000 Hz mono: index 3, so 2<<11 = 0x1000, 3<<7 = 0x180 and 1<<3 = 0x8
                // add up to 0x1188, written high byte first as 0x11 0x88.
                final int config = 2 << 11 | i << 7 | channels << 3;
                return ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config});
            }
        }
        // Thrown inside Recording.start after the sound encoder is already running; its catch
        // turns this into a failed start, and release then frees the encoder.
        throw new IllegalArgumentException("no AAC sample rate " + sampleRate);
    }

    /**
     * One file: its muxer, the video recorder and the sound encoder that share it. Run on its own
     * thread, it finishes the file.
     */
    private static final class Recording implements Runnable {
        final MediaMuxer muxer;
        final String path;
        final DocumentFile document;
        final ParcelFileDescriptor pfd;
        final VideoRecorder video = new VideoRecorder();
        MediaCodec audioCodec;
        final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        /**
         * Index the muxer returned for the sound track, passed with every audio sample.
         */
        int audioTrack;
        int sampleRate;
        /**
         * Bytes per 16-bit PCM sample frame, two per channel: 4 for stereo.
         */
        int frameSize;
        /**
         * Sample frames queued so far; it alone sets the time stamps, so they follow the amount of
         * PCM rather than the wall clock.
         */
        long audioFrames = 0;
        FinishListener listener;

        Recording(MediaMuxer muxer, String path, DocumentFile document, ParcelFileDescriptor pfd) {
            this.muxer = muxer;
            this.path = path;
            this.document = document;
            this.pfd = pfd;
        }

        boolean start(int width, int height, int sampleRate, int channels, boolean swapUv) {
            try {
                if (sampleRate > 0) {
                    final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
                    audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audioCodec.start();
                    // VideoRecorder starts the muxer as soon as its own track is added, so the
                    // sound track goes in first, with the config the encoder would report later.
                    format.setByteBuffer("csd-0", audioSpecificConfig(sampleRate, channels));
                    audioTrack = muxer.addTrack(format);
                    this.sampleRate = sampleRate;
                    frameSize = 2 * channels;
                }
                video.setSwapUv(swapUv);
                // The sound encoder is running by now, so if this fails the caller's release frees
                // it together with the muxer.
                return video.startRecording(muxer, path, width, height);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Spreads the PCM over as many input buffers as it needs, whole sample frames each. The
         * rest is dropped if no buffer frees up within 10 ms, and so is a trailing part frame.
         */
        void encodeAudio(byte[] data, int length) {
            try {
                final ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
                int offset = 0;
                while (length - offset >= frameSize) {
                    final int index = audioCodec.dequeueInputBuffer(10000);
                    if (index < 0) break;
                    final ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    // Never more than the buffer holds, then cut down to whole frames: 4095 bytes
                    // free with stereo's 4-byte frames gives 4092.
                    int size = Math.min(buffer.remaining(), length - offset);
                    size -= size % frameSize;
                    buffer.put(data, offset, size);
                    // The time stamp counts the sample frames queued before this buffer.
                    audioCodec.queueInputBuffer(index, 0, size, audioFrames * 1000000L / sampleRate, 0);
                    audioFrames += size / frameSize;
                    offset += size;
                    // Output is pulled after each input buffer without waiting, so the encoder's
                    // output buffers are emptied while input keeps coming.
                    drainAudio(false);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Writes what the sound encoder has ready through the video recorder, which owns the
         * muxer's start and serialises the writes. At the end of stream it waits up to 100 ms for
         * each buffer, so it returns even if the end-of-stream buffer never comes.
         */
        private void drainAudio(boolean endOfStream) {
            ByteBuffer[] outputBuffers = audioCodec.getOutputBuffers();
            while (true) {
                final int index = audioCodec.dequeueOutputBuffer(audioInfo, endOfStream ? 100000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = audioCodec.getOutputBuffers();
                } else if (index >= 0) {
                    // The track already has the codec config, so it is not written as a sample.
                    if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && audioInfo.size > 0) {
                        final ByteBuffer encoded = outputBuffers[index];
                        // Position and limit narrow the buffer to just this sample's encoded bytes
                        // before it is written.
                        encoded.position(audioInfo.offset);
                        encoded.limit(audioInfo.offset + audioInfo.size);
                        video.writeSampleData(audioTrack, encoded, audioInfo);
                    }
                    audioCodec.releaseOutputBuffer(index, false);
                    if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
                // A format change needs nothing: the track was added with its format at start.
            }
        }

        @Override
        public void run() {
            try {
                // Sound is ended first, while the video recorder still lets its samples through.
                if (audioCodec != null) {
                    // The end-of-stream marker needs a free input buffer; if none comes within 10
                    // ms it is not queued, and the drain below ends at its first 100 ms timeout.
                    final int index = audioCodec.dequeueInputBuffer(10000);
                    if (index >= 0)
                        audioCodec.queueInputBuffer(index, 0, 0, audioFrames * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainAudio(true);
                }
            } catch (Exception e) {
            }
            try {
                // Runs even when ending the sound failed, since each step has its own try.
                video.stopRecording();
            } catch (Exception e) {
                // A codec that fails to stop ends here; the muxer is still released below.
            }
            try {
                release();
            } finally {
                listener.onFinish();
            }
        }

        void release() {
            if (audioCodec != null) audioCodec.release();
            muxer.release();
            // The descriptor is closed last, after the muxer that writes through it has been
            // released.
            IOUtils.closeQuietly(pfd);
        }
    }
}
