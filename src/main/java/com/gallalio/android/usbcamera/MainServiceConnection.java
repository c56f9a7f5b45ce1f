/*
 * Links MainActivity to USBCameraService. On connect it stores the binder's service reference on
 * the activity and asks the service to refresh its state. On disconnect it detaches the preview
 * and clears the reference.
 */
package com.gallalio.android.usbcamera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MainServiceConnection implements ServiceConnection
{
    final MainActivity activity;

    MainServiceConnection(MainActivity activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        ServiceBinder servicebinder = (ServiceBinder)ibinder;
        activity.cameraService = servicebinder.service;
        activity.cameraService.refreshState();
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // The null check covers a disconnect that arrives when no service reference was stored.
        if(activity.cameraService != null)
            activity.cameraService.detachPreview();
        activity.cameraService = null;
    }
}
