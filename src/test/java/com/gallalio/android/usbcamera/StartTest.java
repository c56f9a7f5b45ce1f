/*
 * Robolectric tests for the state at launch, before and after a camera is connected, and for the
 * storage warning. print writes what the screen and notification show at each stage, so running
 * this class alone also shows that state on standard output. Before connection the prompt is
 * visible, record and snapshot are disabled, and only the foreground notification exists; plugging
 * the camera swaps all of that.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.view.View;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, and connecting a camera. `mvn test -Dtest=StartTest` also shows the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private App app;

    @After
    public void tearDown() {
        app.stop();
    }

    private void print(String when) {
        final MainActivity a = app.activity;
        // Before a camera is connected only the foreground notification exists, so print falls
        // back to it.
        final Notification n = notification() != null ? notification() : shadowOf(app.service).getLastForegroundNotification();
        System.out.println(when + ": prompt " + (a.findViewById(R.id.textViewUVCPrompt).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", record " + (a.findViewById(R.id.floating_action_record).isEnabled() ? "enabled" : "disabled")
                + ", snapshot " + (a.findViewById(R.id.floating_action_snapshot).isEnabled() ? "enabled" : "disabled")
                + ", notification \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" with " + (n.actions == null ? 0 : n.actions.length) + " actions");
    }

    private Notification notification() {
        return shadowOf((android.app.NotificationManager) app.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1360);
    }

    @Test
    public void startsScreenAndForegroundServiceThenConnectsCamera() {
        app = App.start();
        print("Started");
        final MainActivity a = app.activity;
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewUVCPrompt).getVisibility());
        assertFalse(a.findViewById(R.id.floating_action_record).isEnabled());
        assertFalse(a.findViewById(R.id.floating_action_snapshot).isEnabled());
        assertEquals(USBCameraService.class.getName(), shadowOf(app.app).getNextStartedService().getComponent().getClassName());
        // The foreground notification reads "Running" until a camera is connected.
        assertEquals("Running", shadowOf(app.service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.plugCamera("Test Camera", false);
        print("Camera connected");
        assertEquals(View.GONE, a.findViewById(R.id.textViewUVCPrompt).getVisibility());
        assertTrue(a.findViewById(R.id.floating_action_record).isEnabled());
        assertTrue(a.findViewById(R.id.floating_action_snapshot).isEnabled());
        // A connected camera gives the activity a preview surface, and the notification switches
        // to the camera's name with two actions.
        assertNotNull(a.previewSurface);
        assertEquals("Test Camera", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(2, notification().actions.length);
    }

    @Test
    public void warnsWhenStorageIsNotMounted() {
        // launch() is used here instead of App.start(), and the test expects the space warning
        // dialog to appear at once.
        app = new App().launch();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.app.getString(R.string.space_warning), shadowOf(dialog).getMessage().toString());
    }
}
