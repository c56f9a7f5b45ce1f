/*
 * Robolectric tests of recording through the App harness. They cover the record button, key 4 and
 * the notification action with a paced microphone, recording on connect, loop recording that
 * deletes the oldest files and switches to a new one, and the elapsed-time text. Files and free
 * space are set up in the real save directory and ShadowStatFs, and time moves forward by idling
 * the main looper or running timer tasks directly.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

/** Recording and loop recording; the elapsed-time text. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private App app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Notification.Action recordAction() {
        // Action 0 of notification 1360 is the record or stop toggle these tests tap.
        return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1360).actions[0];
    }

    /** Taps the notification's action; Robolectric only records the service intent, which is handed over. */
    private void tapRecordAction(String title) throws Exception {
        assertEquals(title, recordAction().title.toString());
        recordAction().actionIntent.send();
        final List<Intent> started = shadowOf(app.app).getAllStartedServices();
        // The newest started intent is passed to onStartCommand by hand, with the number of
        // started services as the start id.
        app.service.onStartCommand(started.get(started.size() - 1), 0, started.size());
        App.idle();
    }

    @Test
    public void recordsWithSoundFromButtonKeyAndNotification() throws Exception {
        // Installed before the app starts, so the recording's microphone reads are paced from the
        // start.
        App.slowMicrophone();
        app = App.start();
        app.plugCamera("Camera", false);
        final TextView elapsed = app.activity.findViewById(R.id.textViewRecording);

        app.activity.findViewById(R.id.floating_action_record).performClick();
        App.idle();
        assertTrue(app.service.isRecording());
        final File file = new File(app.service.recorder.getPath());
        assertEquals(new File(SettingsActivity.saveDirPath), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("IPS_\\d{4}-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // "REC" is shown on even seconds, so 2 s elapsed reads "00:00:02 REC".
        App.waitFor(() -> "00:00:02 REC".contentEquals(elapsed.getText()));

        app.activity.onKeyUp(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        App.waitFor(() -> ("Saved \"" + file + "\"").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertTrue("sound track", file.length() > 0);
        assertEquals(View.GONE, elapsed.getVisibility());

        tapRecordAction("Record");
        assertTrue(app.service.isRecording());
        tapRecordAction("Stop");
        assertFalse(app.service.isRecording());
    }

    @Test
    public void recordsByItselfOnConnect() {
        App.setPreference("auto_record_after_connected", true);
        App.setPreference("enable_mic", false);
        app = App.start();
        app.plugCamera("Camera", false);
        App.waitFor(() -> app.service.isRecording());
        assertTrue(new File(app.service.recorder.getPath()).exists());
    }

    static File file(File dir, String name, int mib, int hoursAgo) throws Exception {
        final File file = new File(dir, name);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // mib << 20 bytes: 30 gives 31457280 bytes, set by length alone without writing any
            // content.
            f.setLength(mib << 20);
        }
        file.setLastModified(System.currentTimeMillis() - hoursAgo * 3600000L);
        return file;
    }

    @Test
    public void loopRecordingFreesOldestFilesAndSwitchesFiles() throws Exception {
        App.setPreference("loop_recording", true);
        App.setPreference("enable_mic", false);
        app = App.start();
        app.plugCamera("Camera", false);
        final File dir = new File(SettingsActivity.saveDirPath);
        // Three 30 MiB recordings that are 3, 2 and 1 hours old, and an even older non-mp4 file
        // that must survive.
        final File oldest = file(dir, "a.mp4", 30, 3), older = file(dir, "b.mp4", 30, 2), old = file(dir, "c.mp4", 30, 1);
        final File text = file(dir, "d.txt", 30, 4);
        app.service.toggleRecord();
        App.idle();
        final String first = app.service.recorder.getPath();

        // 150 MiB free: 50 MiB must go at the next check, 10 s on.
        ShadowStatFs.registerStats(dir, 1 << 20, 38400, 38400);
        // Worked case: 38400 blocks of 4096 bytes is 150 MiB free. Deleting the oldest 30 MiB
        // frees too little and the next file brings the total to 60 MiB, so a.mp4 and b.mp4 go and
        // c.mp4 stays. 9 s is still short of the check, and the next second reaches 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(oldest.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(oldest.exists());
        assertFalse(older.exists());
        assertTrue(old.exists());
        assertTrue(text.exists());
        // The file being recorded is kept.
        assertTrue(new File(first).exists());

        sleep(1000); // file names have one-second resolution
        // The loop timer task is run directly instead of waiting for its schedule, and it must
        // switch to a new file.
        new LoopRecordTimerTask(app.service).run();
        App.idle();
        final String second = app.service.recorder.getPath();
        assertNotEquals(first, second);
        assertTrue(new File(second).exists());
        // The finished first file is handed to the media scanner after the switch.
        App.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(first));
    }

    @Test
    public void elapsedTextSplitsHoursMinutesSecondsAndBlinksRec() {
        // No App is needed: recordSeconds is set directly before each call.
        final USBCameraService service = new USBCameraService();
        // Worked values: 3725 s is 1 h 2 min 5 s, and 90061 s is 25 h 1 min 1 s with the hours not
        // wrapped at 24; only even seconds get " REC".
        final int[] seconds = {0, 59, 60, 3599, 3600, 3602, 3660, 3725, 90061};
        final String[] texts = {"00:00:00 REC", "00:00:59", "00:01:00 REC", "00:59:59", "01:00:00 REC",
                "01:00:02 REC", "01:01:00 REC", "01:02:05", "25:01:01"};
        for (int i = 0; i < seconds.length; i++) {
            service.recordSeconds = seconds[i];
            assertEquals(texts[i], service.getElapsedText());
        }
    }
}
