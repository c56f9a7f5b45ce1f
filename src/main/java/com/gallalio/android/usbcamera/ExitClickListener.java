package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Confirms exit: sets the flag first so the activity's teardown can read it.
 */
final class ExitClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    ExitClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.exiting = true;
        activity.finish();
    }
}
