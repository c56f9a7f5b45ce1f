/*
 * Only width and height are kept, and the constructor is package-private.
 */
package com.serenegiant.usb;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * one preview size a camera offers.
 */
public class Size {
    public int width;
    public int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
