/*
 * Binder that carries the service reference, which MainServiceConnection reads after casting the
 * IBinder it receives.
 */
package com.gallalio.android.usbcamera;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
    final USBCameraService service;
    public ServiceBinder(USBCameraService service)
    {
        super();
        this.service = service;
    }
}
