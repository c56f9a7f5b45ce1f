/*
 * Hides the camera control panel on click. GONE, unlike INVISIBLE, also frees the panel's layout
 * space, and nothing here shows it again.
 */
package com.gallalio.android.usbcamera;

import android.view.View;

import org.gallalio.android.AVC03M.R;

final class HideControlsClickListener implements View.OnClickListener {
    final MainActivity activity;

    HideControlsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.findViewById(R.id.cameraControl).setVisibility(View.GONE);
    }
}
