/*
 * Asks the camera service for a snapshot on click; the click is ignored while the activity holds
 * no service.
 */
package com.gallalio.android.usbcamera;

import android.view.View;

final class CaptureClickListener implements View.OnClickListener {
    final MainActivity activity;

    CaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService != null) {
            activity.cameraService.takeSnapshot();
        }
    }
}
