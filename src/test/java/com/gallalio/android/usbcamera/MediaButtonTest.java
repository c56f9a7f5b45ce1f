/*
 * Robolectric tests of media buttons. Volume down takes the configured number of shots,
 * media_button_control decides what headset and play keys do, and an unreadable shot count still
 * takes one. Presses are sent as ACTION_MEDIA_BUTTON broadcasts.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Continuous shots and media buttons. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {
    private App app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /** A key released on a headset or remote, as Android hands it to the app's receiver. */
    private void press(int keyCode) {
        app.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        App.idle();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void volumeDownTakesContinuousShotsWithVibration() {
        // Passed as a string, because the preference keeps the shot count as text.
        App.setPreference("number_of_continuous_shooting", "20");
        app = App.start();
        app.plugCamera("Test Camera", false);
        final int before = SnapshotTest.snapshotCount();
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The series is signalled by a single 300 ms vibration, checked before waiting for any
        // shot.
        assertEquals(300, vibrator().getMilliseconds());
        // Both 20 new snapshots and an empty pending queue are required, so no shot is still
        // waiting.
        App.waitFor(() -> SnapshotTest.snapshotCount() == before + 20 && app.service.pendingSnapshots.isEmpty());
    }

    @Test
    public void headsetKeysActAsMediaButtonControlSays() {
        App.setPreference("enable_mic", false);
        App.setPreference("media_button_control", "0");
        app = App.start();
        app.plugCamera("Test Camera", false);
        final int before = SnapshotTest.snapshotCount();
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        // With control "0" the hook key neither starts a recording nor vibrates.
        assertFalse(app.service.isRecording());
        assertNull(vibrator().getPattern());

        App.setPreference("media_button_control", "1");
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(app.service.isRecording());
        // Starting a recording vibrates in a pattern: no delay, then 500 ms on, 500 ms off and 500
        // ms on.
        assertArrayEquals(new long[] {0, 500, 500, 500}, vibrator().getPattern());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(app.service.isRecording());
        assertEquals(500, vibrator().getMilliseconds());
        // The save toast shows that the stopped file was finished before the mode changes.
        App.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved \""));

        App.setPreference("media_button_control", "2");
        App.setPreference("vibration_feedback", false);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        // With control "2" the play key takes a single snapshot.
        App.waitFor(() -> SnapshotTest.snapshotCount() == before + 1);
        assertEquals(500, vibrator().getMilliseconds());
    }

    @Test
    public void unparsableContinuousShotCountTakesOne() {
        App.setPreference("number_of_continuous_shooting", "three");
        final USBCameraService service = Robolectric.buildService(USBCameraService.class).create().get();
        // No USB device is needed: a bare UVCCamera is enough for takeContinuousShots to queue
        // shots.
        service.uvcCamera = new UVCCamera();
        service.takeContinuousShots();
        // "three" cannot be parsed, so one shot is queued instead of failing.
        assertEquals(1, service.pendingSnapshots.size());
        service.onDestroy();
    }
}
