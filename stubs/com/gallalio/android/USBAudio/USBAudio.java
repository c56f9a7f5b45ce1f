/*
 * Stand-in for the USB audio library com.gallalio.android.USBAudio, which drives the audio
 * interface of a USB camera. No device is read: initDevice only checks that the opened device has
 * an audio-class interface, and after startCapture a thread of its own hands the callback a
 * computed 440 Hz tone as 16-bit little-endian PCM, 10 ms a buffer, until close().
 */
package com.gallalio.android.USBAudio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class USBAudio {
    private static final int[] SUPPORTED_SAMPLE_RATES = {16000, 44100, 48000};

    private UsbDevice device;
    private IAudioCallback callback;
    private volatile int sampleRate = 48000;
    private final int channelCount = 1;
    private volatile CaptureThread thread;

    public void open(USBMonitor.UsbControlBlock block) {
        device = block.getDevice();
    }

    /** 0 when the opened device has an audio-class interface, -1 otherwise. */
    public int initDevice() {
        if (device != null) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                    return 0;
            }
        }
        return -1;
    }

    public void setAudioCallback(IAudioCallback callback) {
        this.callback = callback;
    }

    public synchronized void startCapture() {
        if (thread == null) {
            thread = new CaptureThread();
            thread.start();
        }
    }

    public boolean isRunning() {
        return thread != null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int[] getSupportSampleRates() {
        return SUPPORTED_SAMPLE_RATES.clone();
    }

    public synchronized void close() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        device = null;
    }

    private class CaptureThread extends Thread {
        CaptureThread() {
            super("USBAudio capture");
        }

        @Override
        public void run() {
            double phase = 0;
            while (thread == this) {
                // Rate and channel count are read again for every buffer.
                final int rate = sampleRate;
                final int frames = rate / 100;
                final ByteBuffer buffer = ByteBuffer.allocate(frames * channelCount * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < frames; i++) {
                    final short v = (short) (8000 * Math.sin(phase));
                    phase += 2 * Math.PI * 440 / rate;
                    for (int c = 0; c < channelCount; c++)
                        buffer.putShort(v);
                }
                phase %= 2 * Math.PI;
                buffer.flip();
                final IAudioCallback cb = callback;
                if (cb != null)
                    cb.onAudio(buffer);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
