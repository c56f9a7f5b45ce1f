/*
 * Robolectric tests for opening settings from MainActivity, and for the settings screen's
 * summaries and value checks. Opening settings stops USBCameraService and starts SettingsActivity
 * for a result, but asks for a restart first only when a camera is connected; returning restarts
 * the service and applies the orientation setting. The screen tests build SettingsActivity on its
 * own and call each preference's change listener directly, so they check what the listener accepts
 * and which summary it leaves.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.gallalio.android.AVC03M.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private App app;

    @After
    public void tearDown() {
        // Only the tests that start the app set app; the screen tests never do.
        if (app != null) app.stop();
    }

    private void assertServiceStoppedSettingsOpened() {
        assertEquals(USBCameraService.class.getName(), shadowOf(app.app).getNextStoppedService().getComponent().getClassName());
        final ShadowActivity.IntentForResult settings = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings are started for a result with request code 0, the result that later restarts
        // the service.
        assertEquals(0, settings.requestCode);
    }

    @Test
    public void settingsAskFirstWithCameraRestartServiceOnReturn() {
        app = App.start();
        app.plugCamera("Test Camera", false);
        final MainActivity a = app.activity;
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.restart_service_prompt), shadowOf(dialog).getMessage().toString());
        // Nothing has been stopped while the prompt is still open; the service stops only after
        // the user confirms.
        assertNull(shadowOf(app.app).getNextStoppedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertServiceStoppedSettingsOpened();

        // Clears the record of the service start made at launch, so the next started service found
        // is the restart after settings.
        shadowOf(app.app).clearStartedServices();
        // Set before the result arrives, because the result handler reads it and locks the screen
        // to sensor landscape.
        App.setPreference("ignore_device_rotation", true);
        shadowOf(a).receiveResult(new Intent(a, SettingsActivity.class), Activity.RESULT_OK, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(USBCameraService.class.getName(), shadowOf(app.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsOpenAtOnceWithoutCamera() {
        app = App.start();
        app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertServiceStoppedSettingsOpened();
    }

    private static PreferenceFragment settingsScreen() {
        // setup() creates, starts and resumes the activity, so its preference fragment is attached
        // and can be found.
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static boolean change(Preference preference, String value) {
        // Returns whether the listener accepts the value; the summary is read back afterwards to
        // see what the listener left.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void settingsScreenShowsEveryPreferenceReadWithSummary() {
        final PreferenceFragment screen = settingsScreen();
        // All the code reads but hw_uv_reversed (shown below Android 5 only); a missing one throws.
        for (String key : ("media_button_control number_of_continuous_shooting save_to_sdcard sdcard_path enable_mic"
                + " enable_stereo vibration_feedback uvc_audio_playback preferred_usb_audio_input loop_recording"
                + " auto_record_after_connected exit_after_disconnect ignore_device_rotation full_screen_startup").split(" ")) {
            assertNotNull(key, screen.findPreference(key).getSummary());
        }
        final Preference mode = screen.findPreference("media_button_control");
        // The mode starts at "Nothing"; after "2" is accepted, the summary shows "Continuous
        // shots".
        assertEquals("Nothing", mode.getSummary());
        assertTrue(change(mode, "2"));
        assertEquals("Continuous shots", mode.getSummary());
        assertEquals("1", screen.findPreference("number_of_continuous_shooting").getSummary());
    }

    @Test
    public void continuousShotCountTakesOneToTwentyOnly() {
        final Preference count = settingsScreen().findPreference("number_of_continuous_shooting");
        // Only whole numbers from 1 to 20 are accepted: 0, 21 and the non-number are refused.
        assertFalse(change(count, "0"));
        assertTrue(change(count, "1"));
        assertTrue(change(count, "20"));
        assertFalse(change(count, "21"));
        assertFalse(change(count, "x"));
        // The refused values leave the summary at "20", the last value that was accepted.
        assertEquals("20", count.getSummary());
    }
}
