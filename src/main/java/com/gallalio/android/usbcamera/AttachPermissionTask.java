/*
 * Runs on the service's handler after a USB attach event. It shows a toast naming the attached
 * device, then asks the USB monitor for permission to open a device. The request is made only when
 * no device is connected and no camera object exists.
 */
package com.gallalio.android.usbcamera;

import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

import org.gallalio.android.AVC03M.R;

final class AttachPermissionTask implements Runnable
{
    final UsbDevice device;
    final UsbConnectListener listener;
    AttachPermissionTask(UsbConnectListener listener, UsbDevice device)
    {
        this.listener = listener;
        this.device = device;
    }

    public final void run() {
        // UsbDevice.getProductName exists only from API 21; older systems fall back to the device
        // path name. With no device given there is nothing to name.
        if(device != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Toast.makeText(listener.service, listener.service.getString(R.string.usb_attach) + "\n" + device.getProductName(), Toast.LENGTH_SHORT).show();
            else
            Toast.makeText(listener.service, listener.service.getString(R.string.usb_attach) + "\n" + device.getDeviceName(), Toast.LENGTH_SHORT).show();
        }

        // Nothing is requested while this device is already connected or a camera object exists on
        // the service.
        if(!listener.service.isConnectedDevice(device) && listener.service.uvcCamera == null) {
            int count = listener.service.usbMonitor.getDeviceCount();
            if(device == null) {
                List<UsbDevice> list = listener.service.usbMonitor.getDeviceList();
                // With no device given, permission is asked only when the monitor reports exactly
                // one device. A count of 2 asks for nothing, so no choice among several devices is
                // made here.
                if(count == 1)
                    listener.service.usbMonitor.requestPermission(list.get(0));
            } else {
                listener.service.usbMonitor.requestPermission(device);
            }
        }
    }
}
