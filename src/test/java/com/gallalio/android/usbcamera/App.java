/*
 * Test harness that starts USBCameraService and MainActivity under Robolectric on mounted storage,
 * fakes USB cameras and a microphone, and pumps the main looper and the service's background
 * executor. launch creates the service and registers its binder before the activity is built, so
 * the activity's bindService receives it. plugCamera, unplug and waitFor rely on settle, which
 * alternates idling the main looper with waiting on the executor. stop tears down the screen and
 * the service at the end of a test.
 */
package com.gallalio.android.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android joins it: the service is created, MainActivity is set up and bound to
 * it, and USB devices are plugged in through UsbManager and its attach broadcast.
 */
final class App {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<USBCameraService> serviceController;
    ActivityController<MainActivity> activityController;
    USBCameraService service;
    MainActivity activity;

    /** Storage mounted with 2 GiB free, then the service and the screen. */
    static App start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(SettingsActivity.saveDirPath).mkdirs();
        // ShadowStatFs counts 4096-byte blocks: 1<<20 blocks is 4 GiB in all, and 1<<19 free and
        // available blocks make the 2 GiB.
        ShadowStatFs.registerStats(SettingsActivity.saveDirPath, 1 << 20, 1 << 19, 1 << 19);
        return new App().launch();
    }

    App launch() {
        startService();
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // The host draws the preview: its texture exists once the view is shown.
        activity.uvcTextureView.setSurfaceTexture(new SurfaceTexture(0));
        idle();
        return this;
    }

    /** Robolectric starts no service by itself: the test creates it and hands its binder over. */
    void startService() {
        serviceController = Robolectric.buildService(USBCameraService.class).create();
        service = serviceController.get();
        // The binder returned by the service's own onBind is what the activity's bindService will
        // receive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, USBCameraService.class), service.onBind(new Intent()));
    }

    static void setPreference(String key, Object value) {
        final android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Any value that is not a Boolean is stored as a string, so numeric preferences end up as
        // text.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    static UsbDevice device(String name, boolean withAudio) {
        final UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        final UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        final UsbInterface audio = new UsbInterface(1, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0);
        configuration.setInterfaces(withAudio ? new Parcelable[] {video, audio} : new Parcelable[] {video});
        // The device path ends in the name's length, so names of different lengths get different
        // devices: "Camera A" gives /dev/bus/usb/001/008 and "Camera Two" gives
        // /dev/bus/usb/001/0010.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + name.length(), 0x046d, 0x0825, 239, 2, 1,
                "Maker", name, "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, withAudio, false, false, true).build(new IUsbSerialReader.Default());
    }

    /** Plugs a camera in, with permission, and waits until the service has opened it. */
    UsbDevice plugCamera(String name, boolean withAudio) {
        final UsbDevice device = device(name, withAudio);
        // true grants permission for the device, so no permission prompt is involved.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        waitFor(() -> service.getUvcCamera() != null && service.supportedSizes != null);
        return device;
    }

    void unplug(UsbDevice device) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }

    /** A microphone that hands over 10 ms of silence a read, as a real one blocks. */
    static void slowMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the code that stops the reading thread still
                    // sees it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's background tasks finish, then runs what they posted. */
    static void settle() {
        idle();
        try {
            // get() blocks until this no-op task has run on the executor; a failure or an
            // interrupt becomes an AssertionError.
            USBCameraService.backgroundExecutor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // A 10 s deadline. Each round settles first, so the condition sees what the background
        // tasks posted, and the condition is checked before the deadline, so a success in the last
        // round still passes.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A short pause lets threads outside the looper and the executor, such as a
                // recorder's finishing thread, make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stop() {
        // Skipped when the activity was already destroyed during the test.
        if (!activity.isDestroyed()) activityController.pause().stop().destroy();
        service.onDestroy();
        idle();
    }
}
