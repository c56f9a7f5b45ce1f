/*
 * Encodes raw camera frames (a full luma plane followed by interleaved chroma byte pairs) into
 * H.264 with MediaCodec and writes them to a MediaMuxer the caller owns. startRecording creates
 * and starts the encoder, using flexible Image input on Lollipop and later and planar input with a
 * semi-planar fallback before that. encodeFrame converts each frame for that input, queues it and
 * drains any ready output. drainEncoder starts the muxer when the encoder reports its format and
 * keeps timestamps from going backwards. stopRecording ends the stream. The four methods touching
 * codec or muxer share the instance lock and must run as start, frames, stop.
 */
package com.gallalio.android.encoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.nio.ByteBuffer;

public final class VideoRecorder {
    /**
     * Non-null between a successful startRecording and stopRecording; encodeFrame and the drain do
     * nothing while it is null.
     */
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Track index returned by muxer.addTrack; -1 until the encoder's output format has arrived.
     */
    private int trackIndex = -1;
    /**
     * Set only when this class calls muxer.start and cleared by both start and stop; it gates
     * writeSampleData so no sample reaches the muxer before it starts.
     */
    private boolean muxerStarted = false;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Cleared by startRecording when the encoder rejects planar input and semi-planar is used
     * instead, which selects the pair-swapping path in encodeFrame.
     */
    private boolean useI420 = true;
    /**
     * Chosen once per instance: Lollipop and later fill the codec's input Image plane by plane,
     * older releases fill raw input ByteBuffers.
     */
    private boolean useImageApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Zero means no frame has been queued since startRecording; the first frame sets it and is
     * stamped 0.
     */
    private long startTimeMs;
    /**
     * Timestamp of the last sample written, used to keep muxer timestamps non-decreasing; reset to
     * 0 when the muxer starts.
     */
    private long lastPtsUs = 0;
    private boolean swapUv = false;
    private String outputPath;
    /**
     * Conversion buffer reused across frames and reallocated only when the frame length changes.
     */
    private byte[] yuvBuffer;

    /**
     * Drops the frame without error if no input buffer frees up within 10 ms (10000 us). Any codec
     * exception is swallowed. Returns whether the frame was queued.
     */
    private boolean queueFrame(byte[] input, long sysTimeMs, boolean isend) {
        if (codec != null) {
            try {
                final ByteBuffer[] inputBuffers = codec.getInputBuffers();
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    final ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    buffer.put(input);

                    // The timestamp is milliseconds since the first frame times 1001, so a frame
                    // 33 ms after it is stamped 33033 us.
                    long ptsUs = 0;
                    // compute PTS based on start time and current time
                    if (startTimeMs == 0)
                        startTimeMs = System.currentTimeMillis();
                    else
                        ptsUs = 1001 * (sysTimeMs - startTimeMs);

                    // drainEncoder sends the end-of-stream marker through here as an empty array,
                    // so the queued length is then 0.
                    if (isend)
                        codec.queueInputBuffer(index, 0, input.length, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    else
                        codec.queueInputBuffer(index, 0, input.length, ptsUs, 0);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    // Encoder yuv format is YUV420p (I420)
    private static void nv21ToI420(byte[] dat, byte[] buf, int cx, int cy) {
        // Keeps the luma plane, then writes the odd byte of each chroma pair into the first
        // quarter-size plane and the even byte into the second; buf must hold at least cx*cy*3/2
        // bytes.
        final int t = cx * cy;
        final int q = t / 4;

        System.arraycopy(dat, 0, buf, 0, t);

        // For a 4x2 frame t=8 and q=2, giving buf[8]=dat[9], buf[9]=dat[11], buf[10]=dat[8],
        // buf[11]=dat[10].
        for(int i = 0; i < q; i++) {
            int u = cx * cy + i;
            int v = cx * cy + i + q;

            buf[u] = dat[cx * cy + 2*i + 1];
            buf[v] = dat[cx * cy + 2*i];
        }

    }

    /**
     * Without endOfStream this returns on the first empty poll (1 ms), so it never blocks a frame
     * for long. With endOfStream it loops until the END_OF_STREAM buffer arrives, or drains like
     * without it if that input could not be queued. Any exception ends the drain silently.
     */
    private void drainEncoder(boolean endOfStream) {
        if (muxer == null) return;
        if (codec == null) return;

        // Ending the stream needs an input slot for the empty END_OF_STREAM buffer; if none frees
        // up, the loop below does not wait for an end marker that was never sent.
        if (endOfStream && !queueFrame(new byte[0], System.currentTimeMillis(), true))
            endOfStream = false;

        final int TIMEOUT_USEC = 1000;

        try {
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
            while (true) {
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                // With endOfStream set, an empty poll just polls again until the END_OF_STREAM
                // buffer comes out.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!endOfStream) {
                        return;      // out of while
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The codec replaced its output buffer array, so later indexes must be looked
                    // up in the new one.
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer takes this track only once, before it starts, so a second format
                    // change ends the drain through the catch below.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    final MediaFormat newFormat = codec.getOutputFormat();

                    // Adding the track and starting the muxer happen together here, and a started
                    // MediaMuxer accepts no further tracks from anyone sharing it.
                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    lastPtsUs = 0;
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // other status values are ignored
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // Zeroing the size skips the write below, but the buffer is still released and
                    // its flags still checked.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // codec config data is not written as a sample
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // Narrows the buffer to this sample's bytes, which the muxer reads from
                        // position to limit.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // Example: with lastPtsUs 500000, a sample stamped 480000 is written at
                        // 600000.
                        if (bufferInfo.presentationTimeUs < lastPtsUs) {
                            // timestamps must not go backwards
                            bufferInfo.presentationTimeUs = lastPtsUs + 100000;    // add 100ms
                        }

                        lastPtsUs = bufferInfo.presentationTimeUs;
                        // Clamping comes after lastPtsUs is recorded, so a negative stamp is
                        // written as 0 but remembered as it was.
                        if (bufferInfo.presentationTimeUs < 0)
                            bufferInfo.presentationTimeUs = 0;

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    }

                    // release encoder output buffer
                    codec.releaseOutputBuffer(encoderStatus, false);

                    // are we done yet?
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a sample of a track the caller added to the shared muxer, serialised with the video's
     * writes. Samples that come before the muxer starts, or after it stops, are dropped.
     */
    public final synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxerStarted) muxer.writeSampleData(track, data, info);
    }

    public final String getOutputPath() { return outputPath; }
    /**
     * Chooses which chroma order encodeFrame produces on the byte-buffer path; the Image path
     * ignores it.
     */
    public final void setSwapUv(boolean v) { swapUv = v; }

    /**
     * Queues one frame and then drains ready output. data must hold width*height luma bytes
     * followed by width*height/2 interleaved chroma bytes; width and height are used only on the
     * byte-buffer path, since the Image path takes its size from the input Image. A frame is
     * dropped silently when no input slot is free or a codec call throws.
     */
    public final synchronized void encodeFrame(byte[] data, int width, int height) {
        if (codec == null) return;

        if (useImageApi) {
            final long sysTimeMs = System.currentTimeMillis();
            if (codec == null) return;

            try {
                // Waits at most 200 us for an input slot, so under load frames are dropped rather
                // than stalling the caller.
                final int index = codec.dequeueInputBuffer(200);
                if (index >= 0) {
                    long ptsUs = 0;
                    // compute PTS based on start time and current time
                    if (startTimeMs == 0)
                        startTimeMs = System.currentTimeMillis();
                    else
                        ptsUs = 1001 * (sysTimeMs - startTimeMs);
                    // The input Image carries the layout the encoder wants, and its plane strides
                    // pick one of the three copy paths below.
                    final Image im = codec.getInputImage(index);
                    final Image.Plane[] planes = im.getPlanes();
                    final int w = im.getWidth();
                    final int h = im.getHeight();
                    final int wh = w * h;
                    final int rs0 = planes[0].getRowStride();
                    final int rs1 = planes[1].getRowStride();
                    final int rs2 = planes[2].getRowStride();
                    final int ps1 = planes[1].getPixelStride();
                    final int ps2 = planes[2].getPixelStride();
                    // Pixel stride 1 on both chroma planes means planar chroma, so the interleaved
                    // pairs are split into separate planes.
                    if (ps1 == 1 && ps2 == 1) {
                        if (w == rs0 && w == rs1 * 2 && w == rs0 * 2) {
                            final byte[] yuv = new byte[data.length];
                            nv21ToI420(data, yuv, w, h);
                            planes[0].getBuffer().put(yuv, 0, Math.min(planes[0].getBuffer().limit(), wh));
                            planes[1].getBuffer().put(yuv, w * h, Math.min(planes[1].getBuffer().limit(), wh/4));
                            planes[2].getBuffer().put(yuv, w * h * 5/4, Math.min(planes[2].getBuffer().limit(), wh/4));
                        } else {
                            // Padded rows: each luma row of w bytes lands rs0 apart, and each
                            // source chroma row of w interleaved bytes yields w/2 samples per
                            // plane at rs1 and rs2 apart; with w=4, i=1, j=1, uvcb[rs1+1] takes
                            // data[4+wh+3].
                            final byte[] yuv = new byte[rs0 * h];
                            final byte[] uvcb = new byte[rs1 * h/2];
                            final byte[] uvcr = new byte[rs2 * h/2];
                            for(int i = 0; i < h; i++) {
                                System.arraycopy(data, w * i, yuv, rs0 * i, w);
                            }
                            for(int i = 0; i < h/2; i++) {
                                for(int j = 0; j < w/2; j++) {
                                    uvcb[rs1 * i + j] = data[w * i + w * h + j * 2 + 1];
                                    uvcr[rs2 * i + j] = data[w * i + w * h + j * 2];
                                }
                            }
                            planes[0].getBuffer().put(yuv, 0, Math.min(planes[0].getBuffer().limit(), yuv.length));
                            planes[1].getBuffer().put(uvcb, 0, Math.min(planes[1].getBuffer().limit(), rs1 * h / 2));
                            planes[2].getBuffer().put(uvcr, 0, Math.min(planes[2].getBuffer().limit(), rs2 * h / 2));
                        }
                    } else if (w == rs0 && w == rs1 && w == rs1) {
                        planes[0].getBuffer().put(data, 0, Math.min(planes[0].getBuffer().limit(), wh));
                        planes[1].getBuffer().put(data, wh + 1, Math.min(planes[1].getBuffer().limit(), wh / 2 - 1));
                        planes[2].getBuffer().put(data, wh, Math.min(planes[2].getBuffer().limit(), wh / 2));
                    } else {
                        // Padded interleaved layout: luma and chroma rows are copied w bytes at a
                        // time into rows of each plane's row stride, the first chroma plane again
                        // starting one byte in.
                        final byte[] yuv = new byte[rs0 * h];
                        final byte[] uvcb = new byte[rs1 * h/2];
                        final byte[] uvcr = new byte[rs2 * h/2];
                        for(int i = 0; i < h; i++) {
                            System.arraycopy(data, w * i, yuv, rs0 * i, w);
                        }
                        for(int i = 0; i < h/2; i++) {
                            System.arraycopy(data, w * i + wh, uvcb, rs1 * i, w);
                            System.arraycopy(data, w * i + wh, uvcr, rs2 * i, w);
                        }
                        planes[0].getBuffer().put(yuv, 0, Math.min(planes[0].getBuffer().limit(), yuv.length));
                        planes[1].getBuffer().put(uvcb, 1, Math.min(planes[1].getBuffer().limit(), rs1 * h / 2 - 1));
                        planes[2].getBuffer().put(uvcr, 0, Math.min(planes[2].getBuffer().limit(), rs2 * h / 2));
                    }
                    // The size reported is the source frame length, not the count of bytes copied
                    // into the planes.
                    codec.queueInputBuffer(index, 0, data.length, ptsUs, 0);
                }
            } catch (Exception e) { }
        } else {
            // I420 output when the encoder accepted planar input at start, otherwise semi-planar
            // output.
            if (useI420) {
                if (yuvBuffer == null || yuvBuffer.length != data.length)
                    yuvBuffer = new byte[data.length];
                if (swapUv) {
                    final int t = width * height;
                    final int q = t / 4;
                    System.arraycopy(data, 0, yuvBuffer, 0, t);

                    // same as nv21ToI420 but with the chroma planes swapped
                    for (int i = 0; i < q; i++) {
                        // With t=8 and q=2, i=0 gives yuvBuffer[8]=data[8] and
                        // yuvBuffer[10]=data[9].
                        yuvBuffer[t + q + i] = data[t + 2 * i + 1];
                        yuvBuffer[t + i] = data[t + 2 * i];
                    }
                } else
                    nv21ToI420(data, yuvBuffer, width, height);
                queueFrame(yuvBuffer, System.currentTimeMillis(), false);
            } else {
                // Without swapUv the two bytes of every chroma pair are exchanged; with it data
                // already has the order the encoder gets and is queued as is.
                if (! swapUv) {
                    if (yuvBuffer == null || yuvBuffer.length != data.length)
                        yuvBuffer = new byte[data.length];
                    System.arraycopy(data, 0, yuvBuffer, 0, width * height);

                    // Steps over chroma pairs: for width*height=8, i=0 and i=2 exchange bytes 8/9
                    // and 10/11, so yuvBuffer[8]=data[9] and yuvBuffer[9]=data[8].
                    for (int i = 0; i < width * height / 2; i += 2) {
                        int u = width * height + i + 1;
                        int v = width * height + i;

                        yuvBuffer[v] = data[v + 1];
                        yuvBuffer[u] = data[v];
                    }
                    queueFrame(yuvBuffer, System.currentTimeMillis(), false);
                } else
                    queueFrame(data, System.currentTimeMillis(), false);
            }
        }
        // Draining after every frame keeps output slots free and returns on the first empty poll.
        drainEncoder(false);
    }

    /**
     * Returns false below API 18, where MediaMuxer is unavailable. Bitrate is width*height*6, so
     * 1280x720 gives 5529600 bit/s. Key frames come every second at 30 fps. The muxer is the
     * caller's, who may add tracks of its own before the video track starts it.
     */
    public final synchronized boolean startRecording(final MediaMuxer sharedMuxer, final String path, int width, int height) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;

        // Cleared first so samples passed to writeSampleData are dropped until the new video track
        // starts the muxer.
        muxerStarted = false;
        try {
            if (useImageApi) {
                startTimeMs = 0;
                bufferInfo = new MediaCodec.BufferInfo();
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // The flexible format lets the codec choose its plane layout, which encodeFrame
                // reads back from the input Image strides.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                try {
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                } catch (Exception e) { e.printStackTrace(); throw e; }
            } else {
                startTimeMs = 0;
                bufferInfo = new MediaCodec.BufferInfo();
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                boolean configured = false;
                try {
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    configured = true;
                } catch (Exception ignored) {
                }
                // If semi-planar is rejected too, the exception reaches the outer catch and
                // startRecording returns false.
                if (!configured) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    useI420 = false;
                }
                codec.start();
            }
            this.outputPath = path;
            // isRecording turns true only here. Any earlier failure nulls both fields and returns
            // false.
            muxer = sharedMuxer;
            return true;
        } catch (final Exception e) {
            muxer = null;
            // Releases the partly set up encoder so a later start creates a new one.
            if (codec != null) codec.release();
            codec = null;
        }
        return false;
    }

    /**
     * Drains to end of stream, then stops and releases the codec and the shared muxer; does
     * nothing below API 18, and a repeated call finds both fields null.
     */
    public final synchronized void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        drainEncoder(true);

        if (codec != null) {
            // The codec is stopped only after the drain so its last samples reach the muxer first.
            codec.stop();
            codec.release();
            codec = null;
        }

        if (muxer != null) {
            // A muxer that no track started cannot be stopped, only released.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }

        muxerStarted = false;
    }

    /**
     * Reads the muxer field without the lock; true from a successful startRecording until
     * stopRecording.
     */
    public final boolean isRecording() {
        return muxer != null;
    }
}
