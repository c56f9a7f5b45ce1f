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
        // toggleRecording is used, so a recording already running would be stopped instead.
        task.listener.service.toggleRecording();
    }
}
