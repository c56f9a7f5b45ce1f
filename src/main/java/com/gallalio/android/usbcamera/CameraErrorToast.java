/*
 * Shows a long toast with the device error message in the service's context; OpenCameraTask posts
 * it when no preview size can be set.
 */
package com.gallalio.android.usbcamera;

import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class CameraErrorToast implements Runnable
{
    final OpenCameraTask task;
    CameraErrorToast(OpenCameraTask task)
    {
        this.task = task;
    }

    public final void run() {
        Toast.makeText(task.listener.service, R.string.uvc_device_error, Toast.LENGTH_LONG).show();
    }
}
