/*
 * Forwards any press of its dialog button to MainActivity.confirmBackgroundMode, whichever dialog
 * and button fired; each instance is tied to one activity.
 */
package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Dialog button that switches the activity to background mode.
 */
final class BackgroundClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    BackgroundClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.confirmBackgroundMode();
    }
}
