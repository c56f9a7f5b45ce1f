/*
 * Radio group listener that sets the UVC camera's powerline frequency from the chosen button, then
 * syncs the activity's controls with the camera. Nothing happens when the service is unbound or
 * has no camera.
 */
package com.gallalio.android.usbcamera;

import android.widget.RadioGroup;

import com.serenegiant.usb.UVCCamera;

import org.gallalio.android.AVC03M.R;

final class PowerlineListener implements RadioGroup.OnCheckedChangeListener
{
    final MainActivity activity;
    PowerlineListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final void onCheckedChanged(RadioGroup radiogroup, int checkedId)
    {
        UVCCamera uvccamera;
        if(activity.cameraService != null && (uvccamera = activity.cameraService.getUvcCamera()) != null)
        {
            // The camera is given 1 for 50 Hz and 2 for 60 Hz; any other id leaves the setting as
            // it is but still resyncs the controls.
            switch(checkedId)
            {
                case R.id.radioButton50Hz:
                    uvccamera.setPowerlineFrequency(1);
                    break;

                case R.id.radioButton60Hz:
                    uvccamera.setPowerlineFrequency(2);
                    break;
            }
            activity.syncControlsWithCamera();
        }
    }
}
