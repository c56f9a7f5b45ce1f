/*
 * Passes each preview frame to the service along with the preview width and height stored on the
 * service at that moment. Frames that arrive while the service holds no camera are dropped.
 */
package com.gallalio.android.usbcamera;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;

final class FrameCallbackHandler implements IFrameCallback {
    final USBCameraService service;

    FrameCallbackHandler(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onFrame(final ByteBuffer frame) {
        if (service.uvcCamera != null) {
            service.onFrameData(frame, service.previewWidth, service.previewHeight);
        }
    }
}
