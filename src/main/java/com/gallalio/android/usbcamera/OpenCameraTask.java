/*
 * Background job that UsbConnectListener.onConnect hands to the service's background executor. It
 * opens the UVC camera created there, settles on a preview size and frame format, starts USB audio
 * or the service's own audio, and starts the preview. The size falls back in three steps: the
 * stored size in MJPEG, the same size in YUYV, then the reset size in YUYV. If all three fail, the
 * camera is destroyed and an error toast is posted.
 */
package com.gallalio.android.usbcamera;

import android.content.SharedPreferences;
import android.util.Log;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

final class OpenCameraTask implements Runnable
{
    final USBMonitor.UsbControlBlock block;
    final SharedPreferences preferences;
    final UsbConnectListener listener;
    OpenCameraTask(UsbConnectListener listener, USBMonitor.UsbControlBlock usbcontrolblock, SharedPreferences sharedpreferences)
    {
        this.listener = listener;
        block = usbcontrolblock;
        preferences = sharedpreferences;
    }

    public final void run() {
        // When no camera object exists, nothing is opened, and the status and auto-record steps at
        // the end are skipped as well.
        if(listener.service.uvcCamera != null) {
            listener.service.uvcCamera.open(block);
            // The camera's size list is stored on the service before the size check below.
            listener.service.supportedSizes = listener.service.uvcCamera.getSupportedSizeList();
            // A stored size that fails the check is replaced by the reset size and saved, so later
            // connects start from that size.
            if(!listener.service.isSupportedSize(listener.service.previewWidth, listener.service.previewHeight)) {
                listener.service.resetPreviewSize();
                listener.service.savePreviewSize();
            }
            try {
                listener.service.uvcCamera.setPreviewSize(listener.service.previewWidth, listener.service.previewHeight, UVCCamera.FRAME_FORMAT_MJPEG);
            } catch (IllegalArgumentException e) {
                Log.e("FRAME_FORMAT", "MJPEG Failed");
                try {
                    listener.service.uvcCamera.setPreviewSize(listener.service.previewWidth, listener.service.previewHeight, UVCCamera.FRAME_FORMAT_YUYV);
                } catch (IllegalArgumentException e2) {
                    // This is the last attempt: the size is reset and saved first, then YUYV is
                    // tried again.
                    try {
                        listener.service.resetPreviewSize();
                        listener.service.savePreviewSize();
                        listener.service.uvcCamera.setPreviewSize(listener.service.previewWidth, listener.service.previewHeight, UVCCamera.FRAME_FORMAT_YUYV);
                    } catch (IllegalArgumentException e3) {
                        // The camera field is cleared here, so the status and auto-record steps at
                        // the end are skipped.
                        listener.service.uvcCamera.destroy();
                        listener.service.uvcCamera = null;
                        listener.service.postToHandler(new CameraErrorToast(this));
                        return;
                    }
                }
            }
            if(listener.service.uvcCamera != null) {
                if(listener.service.usbAudio != null) {
                    listener.service.usbAudio.open(block);
                    // initDevice returning 0 is treated as success; any other value closes the USB
                    // audio and clears it, so the service's own audio starts instead.
                    if(listener.service.usbAudio.initDevice() == 0) {
                        listener.service.usbAudio.setAudioCallback(listener.service.audioCallback);
                        listener.service.usbAudio.startCapture();
                    } else {
                        listener.service.usbAudio.close();
                        listener.service.usbAudio = null;
                    }
                }
                // This runs both when USB audio was not wanted and when it failed to start.
                if(listener.service.usbAudio == null)
                    listener.service.startAudio();
                // The frame callback is set before startPreview, so the first frames already reach
                // the service.
                listener.service.uvcCamera.setFrameCallback(listener.service.frameCallback, 4);
                listener.service.uvcCamera.startPreview();
            }
        }
        if(listener.service.uvcCamera != null) {
            // Status 15 is shown only for a camera that came through setup.
            listener.service.showStatus(15);
            // Auto-record is posted to the service's handler, so startRecording runs there rather
            // than on the executor.
            if(preferences.getBoolean("auto_record_after_connected", false))
                listener.service.postToHandler(new AutoRecordTask(this));
        }
    }
}
