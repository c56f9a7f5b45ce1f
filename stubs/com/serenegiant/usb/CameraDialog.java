/*
 * Devices show by product name, or by device name when that is null. A pick reports
 * onDialogResult(false) before the permission request, and the cancel button or a dismissal
 * reports true.
 */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for the UVC camera library (a USB camera device) so the app runs under Robolectric:
 * a plain dialog listing the monitor's devices; picking one asks permission to open it.
 */
public final class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    /** parent must be a CameraDialogParent. */
    public static void showDialog(Activity parent) {
        final CameraDialogParent owner = (CameraDialogParent) parent;
        final USBMonitor monitor = owner.getUSBMonitor();
        final List<UsbDevice> devices = monitor.getDeviceList();
        final String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            final UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        final Listener listener = new Listener(owner, monitor, devices);
        new AlertDialog.Builder(parent)
                .setTitle("USB camera")
                .setItems(names, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(listener)
                .show();
    }

    private static final class Listener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        final CameraDialogParent owner;
        final USBMonitor monitor;
        final List<UsbDevice> devices;

        Listener(CameraDialogParent owner, USBMonitor monitor, List<UsbDevice> devices) {
            this.owner = owner;
            this.monitor = monitor;
            this.devices = devices;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // List items have indexes from 0; buttons have negative ids.
            if (which >= 0) {
                owner.onDialogResult(false);
                monitor.requestPermission(devices.get(which));
            } else {
                owner.onDialogResult(true);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            owner.onDialogResult(true);
        }
    }
}
