/*
 * Timer tick that adds one to the service's recording second count, then asks the service to show
 * status 18.
 */
package com.gallalio.android.usbcamera;

import java.util.TimerTask;

final class CounterTask extends TimerTask
{
    final USBCameraService service;
    CounterTask(USBCameraService service)
    {
        this.service = service;
    }

    public final void run() {
        service.recordSeconds++;
        service.showStatus(18);
    }
}
