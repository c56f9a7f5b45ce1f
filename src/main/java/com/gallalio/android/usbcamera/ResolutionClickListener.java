/*
 * Handles a pick in the resolution dialog. width and height hold the current preview size, sizes
 * is the list shown, and the clicked index selects the entry.
 */
package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

import com.serenegiant.usb.Size;

import java.util.List;

final class ResolutionClickListener implements DialogInterface.OnClickListener
{
    final int width;
    final List<Size> sizes;
    final int height;
    final MainActivity activity;
    ResolutionClickListener(MainActivity mainactivity, int width, List<Size> sizes, int height)
    {
        activity = mainactivity;
        this.width = width;
        this.sizes = sizes;
        this.height = height;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Picking the size already in use, such as 640x480 while at 640x480, only closes the
        // dialog. Otherwise the service gets the new size and starts the preview.
        if((width != sizes.get(i).width || height != sizes.get(i).height) && activity.cameraService != null)
        {
            activity.cameraService.setPreviewSize(sizes.get(i).width, sizes.get(i).height);
            activity.cameraService.startPreview();
        }
        // The dialog is dismissed in every case, including when no service is bound.
        dialoginterface.dismiss();
    }
}
