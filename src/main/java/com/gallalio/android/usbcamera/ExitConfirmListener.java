/*
 * Sends a button press on the exit prompt to MainActivity.handleDialogConfirm, without looking at
 * which dialog or button fired.
 */
package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Yes on the exit prompt, forwarded to the activity.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    ExitConfirmListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.handleDialogConfirm();
    }
}
