/*
 * Shows a short toast naming a detached USB device; UsbConnectListener.onDettach builds it and
 * posts it to the service's handler.
 */
package com.gallalio.android.usbcamera;

import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.widget.Toast;

import org.gallalio.android.AVC03M.R;

final class DetachToast implements Runnable
{
    final UsbDevice device;
    final UsbConnectListener listener;
    DetachToast(UsbConnectListener listener, UsbDevice device)
    {
        this.listener = listener;
        this.device = device;
    }

    public final void run() {
        // getProductName exists only from API 21, so older systems show the device path name
        // instead; unlike AttachPermissionTask, there is no null check on the device.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Toast.makeText(listener.service, listener.service.getString(R.string.usb_detach) + "\n" + device.getProductName(), Toast.LENGTH_SHORT).show();
        else
        Toast.makeText(listener.service, listener.service.getString(R.string.usb_detach) + "\n" + device.getDeviceName(), Toast.LENGTH_SHORT).show();
    }
}
