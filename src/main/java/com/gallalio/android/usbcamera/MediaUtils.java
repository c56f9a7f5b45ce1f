package com.gallalio.android.usbcamera;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class MediaUtils {

    // Tries every sample rate with every channel configuration until an AudioRecord initializes
    public static AudioRecord findAudioRecord(final boolean stereo, final int buffers[]) {
        // The preferred layout is tried first, then the other. Both CHANNEL_IN_* and the older
        // CHANNEL_CONFIGURATION_* constants are tried.
        final short CHANNEL_CONFIGS[] = stereo ? new short[]{
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO,

                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.CHANNEL_CONFIGURATION_MONO
        } : new short[]{
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,

                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO
        };

        // This is the probe order. The first rate and layout pair that initializes wins.
        final int sampleRates[] = new int[] {
                48000, 24000, 12000, 16000, 8000, 44100, 22050
        };

        for (int sampleRate : sampleRates) {
            for (final short channelConfig : CHANNEL_CONFIGS) {
                try {
                    buffers[0] = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    if (buffers[0] == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    // Uses twice the minimum. If nothing initializes, buffers[0] keeps the last
                    // value tried.
                    buffers[0] *= 2;
                    final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, buffers[0]);
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        return recorder;
                    }
                    recorder.release();
                } catch (final Exception e) {
                }
            }
        }
        Log.e("findAudioRecord", "Not found");
        return null;
    }

    public static void scanMediaFile(final Context context, final String filename) {
        // Notifies the scanner twice: once by broadcast and once through MediaScannerConnection.
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filename));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        MediaScannerConnection.scanFile(context, new String[]{filename}, null, null);
    }

    /**
     * Only names ending in .mp4 (any case) are considered. Files are deleted from the end of the
     * list sorted by DocumentTimeComparator until bytesToFree is reached.
     */
    public static void deleteOldDocuments(final DocumentFile directory, final long bytesToFree) {
        final DocumentFile files[] = directory.listFiles();
        final List<DocumentFile> mp4Files = new ArrayList<DocumentFile>();
        for(DocumentFile i : files) {
            if(i.getName().toLowerCase().endsWith(".mp4"))
                mp4Files.add(i);
        }
        Collections.sort(mp4Files, new DocumentTimeComparator());
        long bytesRemoved = 0;
        for(int i = mp4Files.size() - 1; i >= 0; --i) {
            DocumentFile file = mp4Files.get(i);
            final long length = file.length();
            // A failed delete frees nothing. One file is always attempted before the limit is
            // checked.
            if(file.delete()) {
                bytesRemoved += length;
                Log.d("Remove Old Doc", file.getName() + bytesRemoved);
            }
            if(bytesRemoved >= bytesToFree)
                break;
        }
    }

    /**
     * Same policy for plain files, sorted by FileTimeComparator.
     */
    public static void deleteOldFiles(final File directory, final long bytesToFree) {
        final List<File> mp4Files = new ArrayList<File>(FileUtils.listFiles(directory, new String[] {"mp4"}, false));
        Collections.sort(mp4Files, new FileTimeComparator());
        long bytesRemoved = 0;
        for(int i = mp4Files.size() - 1; i >= 0; --i) {
            File file = mp4Files.get(i);
            final long length = file.length();
            if(file.delete()) {
                bytesRemoved += length;
                Log.d("Remove Old", file.getName());
            }
            if(bytesRemoved >= bytesToFree)
                break;
        }
    }
}
