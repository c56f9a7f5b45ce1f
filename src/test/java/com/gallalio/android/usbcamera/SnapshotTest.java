/*
 * Robolectric tests for taking snapshots from the floating button, the Enter key and the
 * notification action, and for the error shown when the file cannot be written. Every path is
 * checked in the same way: the number of .jpg files in the save folder grows by one, a toast names
 * the saved file, and that path has been passed to the media scanner.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Snapshots. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    private App app;

    @After
    public void tearDown() {
        app.stop();
    }

    static int snapshotCount() {
        // Counts .jpg files in the save folder; list returns null when the folder is missing,
        // which counts as 0.
        final String[] names = new File(SettingsActivity.saveDirPath).list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    /** Waits for the next snapshot's "Saved" toast and checks the file it names. */
    private void assertSaved(int count) {
        // Saving runs off the test thread, so this polls until the file count has grown and the
        // toast has changed.
        App.waitFor(() -> snapshotCount() == count && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved \""));
        final String text = ShadowToast.getTextOfLatestToast();
        // Strips the prefix and the final quote, turning Saved "<dir>/IPC_....jpg" into the bare
        // path.
        final String path = text.substring("Saved \"".length(), text.length() - 1);
        assertTrue(text, path.matches(SettingsActivity.saveDirPath
                + "/IPC_\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{4}\\.jpg"));
        assertTrue(new File(path).isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // Clears the toast so that the next wait cannot be satisfied by this one.
        ShadowToast.reset();
    }

    @Test
    public void buttonEnterKeyAndNotificationActionSaveSnapshots() {
        app = App.start();
        app.plugCamera("Test Camera", false);
        final int before = snapshotCount();
        app.activity.findViewById(R.id.floating_action_snapshot).performClick();
        assertSaved(before + 1);

        app.activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertSaved(before + 2);

        final Notification notification = shadowOf((NotificationManager) app.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1360);
        // Action 1 of the service's notification is the snapshot action; its intent is delivered
        // straight to onStartCommand, as the system would deliver it.
        final Intent action = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        app.service.onStartCommand(action, 0, 1);
        assertSaved(before + 3);
    }

    @Test
    public void snapshotThatCannotBeWrittenShowsError() throws Exception {
        app = App.start();
        app.plugCamera("Test Camera", false);
        final File dir = new File(SettingsActivity.saveDirPath);
        final File moved = new File(dir.getPath() + ".moved");
        // The save folder is moved aside and a plain file is created at its path, so writing a
        // snapshot there fails.
        assertTrue(dir.renameTo(moved));
        try {
            assertTrue(dir.createNewFile());
            ShadowToast.reset();
            app.activity.findViewById(R.id.floating_action_snapshot).performClick();
            App.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.app.getString(R.string.snapshot_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the real folder even when an assert fails, so later tests still have
            // somewhere to save.
            dir.delete();
            moved.renameTo(dir);
        }
    }
}
