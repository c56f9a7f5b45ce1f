/*
 * UVCCamera reuses the same direct buffer for successive frames while the size stays the same.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * receives each preview frame from UVCCamera.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
