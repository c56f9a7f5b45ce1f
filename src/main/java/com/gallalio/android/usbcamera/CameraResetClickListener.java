/*
 * Resets each listed image setting of the open UVC camera to its default, then has the activity
 * sync its controls with the camera. Nothing happens when the activity has no service or the
 * service has no camera.
 */
package com.gallalio.android.usbcamera;

import android.view.View;

import com.serenegiant.usb.UVCCamera;

final class CameraResetClickListener implements View.OnClickListener {
    final MainActivity activity;

    CameraResetClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService != null) {
            final UVCCamera c = activity.cameraService.getUvcCamera();
            if (c != null) {
                c.updateCameraParams();
                c.resetBrightness();
                c.resetContrast();
                c.resetFocus();
                c.resetGain();
                c.resetHue();
                c.resetGamma();
                c.resetSaturation();
                c.resetSharpness();
                c.resetWhiteBlance();
                c.resetZoom();
                // The sync runs after all the resets, so the controls read the final values.
                activity.syncControlsWithCamera();
            }
        }
    }
}
