/*
 * startPreview starts one thread that rebuilds a frame at the current size on each round and hands
 * it to the callback. The loop runs until stopPreview clears frameThread, which the loop checks,
 * and then joins that thread. Image controls are only clamped to 0 to 100 and kept in memory.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * a plain camera offering 640 x 480 and 1280 x 720. While previewing, a thread of its own hands
 * the frame callback an NV21 test pattern about 30 times a second.
 */
public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    // Image controls hold 0 to 100.
    private static final int BRIGHTNESS = 0, CONTRAST = 1, HUE = 2, SATURATION = 3, SHARPNESS = 4,
            GAMMA = 5, WHITE_BALANCE = 6, GAIN = 7;
    private static final int[] DEFAULTS = {50, 50, 50, 50, 50, 50, 50, 0};
    private final int[] controls = DEFAULTS.clone();
    private int powerlineFrequency = 1;

    private USBMonitor.UsbControlBlock block;
    private Surface surface;
    private volatile int width = 640, height = 480;
    private volatile IFrameCallback callback;
    private volatile Thread frameThread;

    public void open(USBMonitor.UsbControlBlock block) {
        this.block = block;
    }

    public UsbDevice getDevice() {
        final USBMonitor.UsbControlBlock b = block;
        return b != null ? b.getDevice() : null;
    }

    public List<Size> getSupportedSizeList() {
        final List<Size> sizes = new ArrayList<>();
        sizes.add(new Size(640, 480));
        sizes.add(new Size(1280, 720));
        return sizes;
    }

    /** Frames are NV21 whatever the format; a size the camera does not list is refused. */
    public void setPreviewSize(int width, int height, int format) {
        for (Size size : getSupportedSizeList()) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    /**
     * pixelFormat is ignored and frames are always NV21, whereas the library converts frames to
     * the requested pixel format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    /**
     * The surface is only stored and nothing is ever drawn to it, whereas the library renders the
     * preview onto it.
     */
    public void setPreviewDisplay(Surface surface) {
        this.surface = surface;
    }

    public synchronized void startPreview() {
        if (frameThread != null) return;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendFrames();
            }
        }, "UVCCamera preview");
        frameThread.start();
    }

    /** Ends preview and waits for the frame thread to finish; does nothing when not previewing. */
    public void stopPreview() {
        final Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread == null || thread == Thread.currentThread()) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void destroy() {
        stopPreview();
        callback = null;
        surface = null;
        block = null;
    }

    private void sendFrames() {
        final Thread self = Thread.currentThread();
        ByteBuffer frame = null;
        byte[] ramp = null;
        for (int count = 0; frameThread == self; count++) {
            final int w = width, h = height;
            if (frame == null || frame.capacity() != w * h * 3 / 2) {
                frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
                ramp = new byte[w + 256];
                for (int i = 0; i < ramp.length; i++) ramp[i] = (byte) i;
            }
            // Diagonal stripes that move one step a frame: luma rows, then interleaved V/U rows.
            frame.clear();
            for (int y = 0; y < h; y++) frame.put(ramp, (y + count) & 0xFF, w);
            for (int y = 0; y < h / 2; y++) frame.put(ramp, (2 * y + 128 - count) & 0xFF, w);
            frame.flip();
            final IFrameCallback cb = callback;
            if (cb != null) cb.onFrame(frame);
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Values are kept here, so there is nothing to read back. */
    public void updateCameraParams() {
    }

    private void set(int control, int value) {
        controls[control] = Math.max(0, Math.min(100, value));
    }

    public int getBrightness() { return controls[BRIGHTNESS]; }
    public void setBrightness(int value) { set(BRIGHTNESS, value); }
    public void resetBrightness() { set(BRIGHTNESS, DEFAULTS[BRIGHTNESS]); }
    public int getContrast() { return controls[CONTRAST]; }
    public void setContrast(int value) { set(CONTRAST, value); }
    public void resetContrast() { set(CONTRAST, DEFAULTS[CONTRAST]); }
    public int getHue() { return controls[HUE]; }
    public void setHue(int value) { set(HUE, value); }
    public void resetHue() { set(HUE, DEFAULTS[HUE]); }
    public int getSaturation() { return controls[SATURATION]; }
    public void setSaturation(int value) { set(SATURATION, value); }
    public void resetSaturation() { set(SATURATION, DEFAULTS[SATURATION]); }
    public int getSharpness() { return controls[SHARPNESS]; }
    public void setSharpness(int value) { set(SHARPNESS, value); }
    public void resetSharpness() { set(SHARPNESS, DEFAULTS[SHARPNESS]); }
    public int getGamma() { return controls[GAMMA]; }
    public void setGamma(int value) { set(GAMMA, value); }
    public void resetGamma() { set(GAMMA, DEFAULTS[GAMMA]); }
    public int getWhiteBlance() { return controls[WHITE_BALANCE]; }
    public void setWhiteBlance(int value) { set(WHITE_BALANCE, value); }
    public void resetWhiteBlance() { set(WHITE_BALANCE, DEFAULTS[WHITE_BALANCE]); }
    public int getGain() { return controls[GAIN]; }
    public void setGain(int value) { set(GAIN, value); }
    public void resetGain() { set(GAIN, DEFAULTS[GAIN]); }

    /** The stand-in has no focus or zoom, so these have nothing to reset. */
    public void resetFocus() {
    }

    public void resetZoom() {
    }

    /** 1 is 50 Hz, 2 is 60 Hz. */
    public int getPowerlineFrequency() {
        return powerlineFrequency;
    }

    public void setPowerlineFrequency(int frequency) {
        powerlineFrequency = frequency;
    }
}
