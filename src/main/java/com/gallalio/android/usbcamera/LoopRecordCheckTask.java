package com.gallalio.android.usbcamera;

final class LoopRecordCheckTask implements Runnable {
    final USBCameraService service;

    LoopRecordCheckTask(final USBCameraService service) {
        this.service = service;
    }

    /**
     * Reschedules itself every 10 s on the main handler while recording. The chain ends once
     * recording stops.
     */
    @Override
    public final void run() {
        if(service.recorder.isRecording()) {
            service.cleanupOldFiles();
            if(service.handler != null)
                service.handler.postDelayed(this, 10000);
        }
    }
}
