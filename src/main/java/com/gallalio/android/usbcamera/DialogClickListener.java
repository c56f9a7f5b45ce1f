package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

/**
 * Forwards the dialog's positive action to the activity.
 */
final class DialogClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    DialogClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.handleDialogConfirm();
    }
}
