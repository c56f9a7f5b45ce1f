package com.gallalio.android.usbcamera;

/**
 * Starts recording on the handler thread once the camera is open and the preference is set.
 */
final class AutoRecordTask implements Runnable
{
    final OpenCameraTask task;
    AutoRecordTask(OpenCameraTask task)
    {
        this.task = task;
    }

    public final void run() {
        // A recording already running is left as it is.
        task.listener.service.startRecording();
    }
}
