/*
 * Passes every click to MainActivity.handleTap without looking at the view, so the button does
 * whatever handleTap currently does.
 */
package com.gallalio.android.usbcamera;

import android.view.View;

/**
 * Click handler for the control panel's Close button; it behaves like a tap on the preview.
 */
final class CloseClickListener implements View.OnClickListener
{
    final MainActivity activity;
    CloseClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onClick(View view)
    {
        activity.handleTap();
    }
}
