/*
 * Click handler for the floating record button that toggles recording on the bound service.
 */
package com.gallalio.android.usbcamera;

import android.view.View;

import com.github.clans.fab.FloatingActionButton;

final class FabClickListener implements View.OnClickListener
{
    final MainActivity activity;
    FabClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(View view)
    {
        // Nothing happens while no service is bound; otherwise the button is disabled before the
        // toggle call.
        if(activity.cameraService != null)
        {
            ((FloatingActionButton)view).setEnabled(false);
            activity.cameraService.toggleRecord();
        }
    }
}
