/*
 * Stops the service through stopSelf; UsbConnectListener.onDettach posts it when
 * exit_after_disconnect is set.
 */
package com.gallalio.android.usbcamera;

final class StopServiceTask implements Runnable {
    final UsbConnectListener listener;
    StopServiceTask(UsbConnectListener listener) {
        this.listener = listener;
    }

    public final void run() {
        listener.service.stopSelf();
    }
}
