package com.gallalio.android.usbcamera;

import android.content.DialogInterface;

import com.serenegiant.usb.Size;

import java.util.List;

/**
 * Applies the resolution picked from the list. width and height hold the current size, to skip
 * re-selecting it.
 */
final class ResolutionClickListener implements DialogInterface.OnClickListener
{
    final int width;
    final List sizes;
    final int height;
    final MainActivity activity;
    ResolutionClickListener(MainActivity mainactivity, int i, List list, int j)
    {
        activity = mainactivity;
        width = i;
        sizes = list;
        height = j;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // A change is applied only when the picked size differs and the service is bound.
        if((width != ((Size)sizes.get(i)).width || height != ((Size)sizes.get(i)).height) && activity.cameraService != null)
        {
            activity.cameraService.setPreviewSize(((Size)sizes.get(i)).width, ((Size)sizes.get(i)).height);
            activity.cameraService.startPreview();
        }
        // The dialog is dismissed even when nothing changed.
        dialoginterface.dismiss();
    }
}
