/*
 * Sends one broadcast with the package name as its action and the status code in the extra that
 * StatusReceiver reads. Codes 0, 1, 15, 16 and 17 also refresh the service's notification; any
 * other code only broadcasts.
 */
package com.gallalio.android.usbcamera;

import android.content.Intent;

final class StatusBroadcastRunnable implements Runnable {
    final USBCameraService service;
    final int status;

    StatusBroadcastRunnable(USBCameraService service, int status) {
        this.service = service;
        this.status = status;
    }

    @Override
    public final void run() {
        Intent intent = new Intent();
        intent.setAction(service.getPackageName());
        intent.putExtra("_org.gallalio.android.AVC03M_USBCameraService_brd_status", status);
        service.sendBroadcast(intent);
        switch (status) {
            case 15:
            case 16:
            case 17:
            case 0:
            case 1:
                service.updateNotification();
                break;
            default:
                break;
        }
    }

}
