/*
 * Handles a confirming dialog button by setting MainActivity's backgroundMode and then finishing
 * the activity, without looking at which dialog or button fired.
 */
package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Confirms going to the background: sets the flag first so the activity's teardown can read it.
 */
final class BackgroundConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    BackgroundConfirmListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.backgroundMode = true;
        activity.finish();
    }
}
