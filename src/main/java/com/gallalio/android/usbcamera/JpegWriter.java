package com.gallalio.android.usbcamera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Writes one JPEG snapshot. The target file is created in the constructor, and writeFrame may be
 * called once.
 */
final class JpegWriter {
    final USBCameraService service;
    private OutputStream stream;
    private final String filePath;
    private final String fileName;
    // Time of the last name given; guarded by the service's lock, under which shots are queued.
    private static long lastTime;

    public JpegWriter(USBCameraService service)
    {
        super();
        Uri uri;
        this.service = service;
        // Millisecond timestamp; a shot queued in the same millisecond as the last takes the next
        // one, so a burst of shots gets a name each.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS");
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        Date date = new Date(lastTime);
        // Without a valid document tree, the shared save directory is used through a file Uri.
        if(!service.isSaveLocationValid()) {
            fileName = "IPC_" + simpledateformat.format(date) + ".jpg";
            filePath = SettingsActivity.getSaveDirPath() + "/" + fileName;
            uri = Uri.fromFile(new File(filePath));
        } else {
            String fileName = "IPC_" + simpledateformat.format(date);
            // The name passed to createFile has no extension because the MIME type is given
            // separately; .jpg is added only to the stored name and path.
            uri = DocumentFile.fromTreeUri(service, service.saveUri).createFile("image/jpeg", fileName).getUri();
            this.fileName = fileName + ".jpg";
            filePath = StoragePathHelper.getTreeDocumentPath(service.saveUri, service) + "/" + this.fileName;
        }
        // If opening the stream fails, stream stays null and writeFrame returns false.
        if(uri != null)
            try {
                stream = service.getContentResolver().openOutputStream(uri, "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public final String getPath()
    {
        return filePath;
    }

    /**
     * The frame is NV21, so a 640x480 frame needs 640*480*3/2 = 460800 bytes.
     */
    public final boolean writeFrame(byte frame[], int width, int height)
    {
        try {
            YuvImage image = new YuvImage(frame, ImageFormat.NV21, width, height, null);
            // JPEG quality 90, covering the whole frame.
            image.compressToJpeg(new Rect(0, 0, width, height), 90, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            IOUtils.closeQuietly(stream);
            return false;
        } finally {
            // Cleared in every case, so a second call fails and returns false.
            stream = null;
        }
        return true;
    }
}
