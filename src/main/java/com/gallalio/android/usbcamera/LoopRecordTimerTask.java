package com.gallalio.android.usbcamera;

import java.util.TimerTask;

final class LoopRecordTimerTask extends TimerTask {
    final USBCameraService service;

    LoopRecordTimerTask(final USBCameraService service) {
        this.service = service;
    }

    /**
     * Runs on the Timer thread, so the switch is posted to the main thread.
     */
    @Override
    public final void run() {
        service.postToHandler(new LoopRecordSwitchTask(this));
    }
}
