/*
 * Robolectric tests of the service's USB connection handling, run through the App harness. They
 * cover unplugging with and without exit_after_disconnect, a second camera arriving while one is
 * open, switching to it from the USB device menu, and an attach task run without a device. Each
 * test builds its own App, which tearDown stops.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.serenegiant.usb.UVCCamera;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Disconnecting, and picking a USB device from the menu. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private App app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void unplugReleasesCameraAndDisablesButtons() {
        app = App.start();
        final UsbDevice device = app.plugCamera("Test Camera", false);
        final UVCCamera camera = app.service.getUvcCamera();
        app.unplug(device);
        assertEquals("USB device detached\nTest Camera", ShadowToast.getTextOfLatestToast());
        assertNull(app.service.getUvcCamera());
        // The old camera object no longer holds its device once the service has let go of it.
        assertNull(camera.getDevice());
        assertFalse(app.activity.findViewById(R.id.floating_action_record).isEnabled());
        assertFalse(app.activity.findViewById(R.id.floating_action_snapshot).isEnabled());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.textViewUVCPrompt).getVisibility());
        // Without exit_after_disconnect the service keeps running and the screen stays open.
        assertFalse(shadowOf(app.service).isStoppedBySelf());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void unplugWithExitAfterDisconnectStopsServiceAndClosesScreen() {
        // Set before App.start, so it is already in place when the app first reads it.
        App.setPreference("exit_after_disconnect", true);
        app = App.start();
        app.unplug(app.plugCamera("Test Camera", false));
        assertTrue(shadowOf(app.service).isStoppedBySelf());
        assertTrue(app.activity.isFinishing());
    }

    /** A second camera plugged in while one is open is not taken over; the menu's pick switches to it. */
    @Test
    public void pickingDeviceFromMenuSwitchesCamera() {
        app = App.start();
        final UsbDevice first = app.plugCamera("Camera A", false);
        final UVCCamera firstCamera = app.service.getUvcCamera();
        final UsbDevice second = App.device("Camera Two", false);
        // plugCamera is not used here: its wait would pass at once because the first camera is
        // open, so the second device is attached by hand and the first camera must stay open.
        shadowOf((UsbManager) app.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(second, true);
        app.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, second));
        App.settle();
        assertEquals("USB device attached\nCamera Two", ShadowToast.getTextOfLatestToast());
        // The new device is announced, but the service keeps the same camera on the first device.
        assertSame(firstCamera, app.service.getUvcCamera());
        assertSame(first, firstCamera.getDevice());

        shadowOf(app.activity).clickMenuItem(R.id.item_usb_device);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final CharSequence[] items = shadowOf(dialog).getItems();
        int index = 0;
        while (!"Camera Two".contentEquals(items[index])) index++;
        shadowOf(dialog).clickOnItem(index);
        App.waitFor(() -> app.service.getUvcCamera() != null && app.service.getUvcCamera().getDevice() != null
                && "Camera Two".equals(app.service.getUvcCamera().getDevice().getProductName()));
        // Switching releases the first camera's device.
        assertNull(firstCamera.getDevice());
        assertTrue(app.activity.findViewById(R.id.floating_action_snapshot).isEnabled());
    }

    /** The attach task run with no device asks for the only listed one, which then connects. */
    @Test
    public void attachTaskWithoutDeviceAsksForTheOnlyListedOne() {
        app = App.start();
        final UsbDevice device = App.device("Test Camera", false);
        shadowOf((UsbManager) app.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Runs the task directly on the test thread, with a null device and a connect listener for
        // the service.
        new AttachPermissionTask(new UsbConnectListener(app.service), null).run();
        // An identity check: the camera must hold the very device registered with UsbManager.
        App.waitFor(() -> app.service.getUvcCamera() != null && app.service.getUvcCamera().getDevice() == device);
    }
}
