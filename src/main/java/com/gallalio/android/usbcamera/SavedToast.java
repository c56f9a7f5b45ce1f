/*
 * Shows the save text with the finished SaveTask's file name in double quotes as a long toast.
 */
package com.gallalio.android.usbcamera;

import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class SavedToast implements Runnable
{
    final SaveTask task;
    SavedToast(SaveTask task)
    {
        this.task = task;
    }

    public final void run() {
        Toast.makeText(task.service, task.service.getString(R.string.save) + "\"" + task.fileName + "\"", Toast.LENGTH_LONG).show();
    }
}
