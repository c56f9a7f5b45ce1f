package com.gallalio.android.usbcamera;

import android.view.View;

/**
 * Click handler for the control panel's Close button; it behaves like a tap on the preview.
 */
final class RecordClickListener implements View.OnClickListener
{
    final MainActivity activity;
    RecordClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(View view)
    {
        activity.handleTap();
    }
}
