package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Dialog button that switches the activity to background mode.
 */
final class ReconnectClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    ReconnectClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.confirmBackgroundMode();
    }
}
