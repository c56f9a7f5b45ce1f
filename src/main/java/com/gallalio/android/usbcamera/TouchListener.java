package com.gallalio.android.usbcamera;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detects taps on the preview and forwards every event to the zoom view.
 */
final class TouchListener implements View.OnTouchListener
{
    final MainActivity activity;
    private float downX;
    private float downY;
    TouchListener(MainActivity mainactivity)
    {
        activity = mainactivity;
        downX = 0.0F;
        downY = 0.0F;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        switch(motionevent.getActionMasked())
        {
            // The start point is stored for the tap test.
            case MotionEvent.ACTION_DOWN:
                downX = motionevent.getX();
                downY = motionevent.getY();
                break;

            // Moving less than 10 px on both axes counts as a tap.
            case MotionEvent.ACTION_UP:
                // a short tap without movement counts as a click
                if(Math.abs(motionevent.getX() - downX) < 10F && Math.abs(motionevent.getY() - downY) < 10F)
                    activity.handleTap();
                break;
        }
        // Runs for every event, taps included, so zoom and pan keep working.
        activity.uvcTextureView.handleTouch(motionevent);
        return true;
    }
}
