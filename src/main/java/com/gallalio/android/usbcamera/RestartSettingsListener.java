/*
 * Dialog button handler that first stops USBCameraService, then opens SettingsActivity for a
 * result with request code 0.
 */
package com.gallalio.android.usbcamera;

import android.content.DialogInterface;
import android.content.Intent;

final class RestartSettingsListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    RestartSettingsListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.stopService(new Intent(activity, USBCameraService.class));
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 0);
    }
}
