/*
 * Shows a short toast with the snapshot error message, using the service as the context; it holds
 * no other state.
 */
package com.gallalio.android.usbcamera;

import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class SnapshotErrorToast implements Runnable
{
    final USBCameraService service;
    SnapshotErrorToast(USBCameraService service)
    {
        this.service = service;
    }

    public final void run() {
        Toast.makeText(service, R.string.snapshot_error, Toast.LENGTH_SHORT).show();
    }
}
