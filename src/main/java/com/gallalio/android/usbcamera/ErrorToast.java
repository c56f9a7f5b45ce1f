/*
 * Shows a long toast with the device error message; unlike CameraErrorToast it needs only the
 * service, not an OpenCameraTask.
 */
package com.gallalio.android.usbcamera;

import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class ErrorToast implements Runnable {
    final USBCameraService service;
    ErrorToast(USBCameraService service)
    {
        this.service = service;
    }

    public final void run() {
        Toast.makeText(service, R.string.uvc_device_error, Toast.LENGTH_LONG).show();
    }
}
