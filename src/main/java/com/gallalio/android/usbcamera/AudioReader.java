/*
 * Background thread that reads audio from the service's AudioRecord into a buffer of the service's
 * chosen size and hands each read to the service until stopReading is called.
 */
package com.gallalio.android.usbcamera;

import android.util.Log;

final class AudioReader extends Thread {
    final USBCameraService service;
    private volatile boolean running;

    AudioReader(USBCameraService service)
    {
        super();
        running = true;
        this.service = service;
    }

    public final void stopReading() {
        // The field is volatile, so the loop sees the change when it next checks the condition.
        running = false;
    }

    public final void run() {
        setName("AudioThread");
        byte buffer[] = new byte[service.audioBufferSize];
        try {
            while(running) {
                int i = service.audioRecord.read(buffer, 0, buffer.length);
                // A read of zero or a negative code is not passed on; the thread waits 100 ms and
                // tries again.
                if(i > 0)
                    service.onAudioData(buffer, i);
                else
                    Thread.sleep(100L);
            }
        } catch (Exception e) {
            // Any exception ends the thread, and it is only logged.
            Log.e("AudioThread", e.getMessage());
        }
    }
}
