/*
 * Broadcast receiver that maps key events carried in an intent to actions on the camera service.
 * Volume keys start or stop recording and take shots. Headset and media play keys act according to
 * the media_button_control preference, and any other key is ignored.
 */
package com.gallalio.android.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

final class MediaButtonReceiver extends BroadcastReceiver {
    final USBCameraService service;
    MediaButtonReceiver(USBCameraService service)
    {
        super();
        this.service = service;
    }

    public final void onReceive(Context context, Intent intent) {
        KeyEvent keyevent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(keyevent == null)
            return;
        // Each press acts once, on release.
        if(keyevent.getAction() != KeyEvent.ACTION_UP)
            return;
        // Preferences are read on each event, so a changed media button setting takes effect on
        // the next press.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(service);
        int i = keyevent.getKeyCode();
        switch(i) {
            default:
                return;

            // Volume up only starts recording, never stops it, and does nothing when no camera is
            // open.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(service.isCameraOpened()) {
                    if(!service.isRecording()) {
                        service.startRecording();
                        // Starting is confirmed with the same four-value vibration pattern that
                        // media keys use in mode 1.
                        service.vibrate(new long[] {
                                0L, 500L, 500L, 500L
                        });
                    }
                    return;
                } else {
                    return;
                }

            // Volume down stops an active recording, otherwise takes continuous shots. Shots are
            // also requested when no camera is open.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(service.isCameraOpened()) {
                    if(service.isRecording()) {
                        service.stopRecording();
                        // Each key path that stops recording also calls signalRecordingStopped
                        // right after stopRecording.
                        service.signalRecordingStopped();
                        return;
                    }
                    service.takeContinuousShots();
                    return;
                } else {
                    service.takeContinuousShots();
                    return;
                }

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // mode stays 0 when the stored value is not a number. For example, a stored value
                // of "abc" throws in parseInt, and the media keys then do nothing.
                int mode = 0;
                try {
                    // The setting is stored as a string, so it is parsed here, with "0" when it is
                    // absent.
                    mode = Integer.parseInt(sharedpreferences.getString("media_button_control", "0"));
                } catch (Exception e) {
                }
                // Mode 1 toggles recording and mode 2 takes continuous shots; 0 and any other
                // value do nothing.
                switch(mode) {
                    default:
                        return;

                    // Shots are requested whether or not a camera is open, as with volume down.
                    case 2:
                        service.takeContinuousShots();
                        return;

                    case 1:
                        // Toggling acts only while a camera is open; unlike volume down, no shot
                        // is taken otherwise.
                        if(service.isCameraOpened())
                            if(service.isRecording())
                            {
                                service.stopRecording();
                                service.signalRecordingStopped();
                            } else
                            {
                                service.startRecording();
                                service.vibrate(new long[] {
                                        0L, 500L, 500L, 500L
                                });
                            }
                        return;

                    case 0:
                        return;
                }
        }
    }
}
