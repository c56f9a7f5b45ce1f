/*
 * Shows a short toast with the save text followed by the file name in double quotes; SavedToast
 * shows the same text as a long toast.
 */
package com.gallalio.android.usbcamera;

import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class SaveToast implements Runnable {
    final USBCameraService service;
    final String fileName;
    SaveToast(USBCameraService service, String fileName) {
        this.service = service;
        this.fileName = fileName;
    }

    public final void run() {
        Toast.makeText(service, service.getString(R.string.save) + "\"" + fileName + "\"", Toast.LENGTH_SHORT).show();
    }
}
