/*
 * Finish listener for a saved file: it has MediaUtils scan the file, then posts a SavedToast
 * naming it to the service's handler.
 */
package com.gallalio.android.usbcamera;

import com.gallalio.android.encoder.FinishListener;

final class SaveTask implements FinishListener {
    final USBCameraService service;
    final String fileName;
    SaveTask(USBCameraService service, String fileName)
    {
        this.service = service;
        this.fileName = fileName;
    }

    @Override
    public final void onFinish() {
        MediaUtils.scanMediaFile(service, fileName);
        service.postToHandler(new SavedToast(this));
    }
}
