/*
 * Receives USB monitor events for the service and routes them. Attach and detach post toasts and
 * follow-up tasks to the service's handler. Connect creates a new camera and hands the opening to
 * the background executor. Disconnect or detach of the connected device releases the camera.
 */
package com.gallalio.android.usbcamera;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.gallalio.android.USBAudio.USBAudio;

final class UsbConnectListener implements USBMonitor.OnDeviceConnectListener {
    final USBCameraService service;

    UsbConnectListener(USBCameraService service)
    {
        this.service = service;
    }

    public final void onAttach(UsbDevice device) {
        service.postToHandler(new AttachPermissionTask(this, device));
    }

    public final void onCancel(UsbDevice usbdevice) {

    }

    public final void onConnect(UsbDevice device, USBMonitor.UsbControlBlock usbcontrolblock, boolean flag) {
        // A connect for the device already in use is ignored; otherwise any previous camera is
        // released first.
        if(!service.isConnectedDevice(device)) {
            service.releaseCamera();
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(service);
            synchronized(this) {
                // The objects are only created here; OpenCameraTask opens them later on the
                // executor.
                service.uvcCamera = new UVCCamera();
                // With the preference set, a USBAudio object is created for OpenCameraTask to
                // open; without it, usbAudio is not set here.
                if(sharedpreferences.getBoolean("preferred_usb_audio_input", false)) {
                    service.useUsbAudio = false;
                    service.usbAudio = new USBAudio();
                }
            }
            USBCameraService.backgroundExecutor.execute(new OpenCameraTask(this, usbcontrolblock, sharedpreferences));
        }
    }

    public final void onDettach(UsbDevice device) {
        service.postToHandler(new DetachToast(this, device));
        service.showStatus(17);
        // The stop is only posted, so the camera release below still runs first, within this call.
        if(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("exit_after_disconnect", false))
            service.postToHandler(new StopServiceTask(this));
        if(service.isConnectedDevice(device))
            service.releaseCamera();
    }

    public final void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock usbcontrolblock) {
        // A disconnect of any other device leaves the current camera alone.
        if(service.isConnectedDevice(device))
            service.releaseCamera();
    }
}
