/*
 * Reacts to status broadcasts from the camera service by updating the main activity's recording
 * label, record button, preview surface and lifecycle. Each broadcast first sets the capture
 * controls by whether the service currently holds a camera, then applies the change for that
 * status. On camera start it wraps the texture view's SurfaceTexture in a new Surface, gives that
 * surface to the camera and sets the view's aspect ratio. On camera close it releases that
 * surface.
 */
package com.gallalio.android.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.serenegiant.usb.UVCCamera;

import org.gallalio.android.AVC03M.R;

final class StatusReceiver extends BroadcastReceiver {
    final MainActivity activity;

    StatusReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The broadcast is ignored when the activity has no service or the status extra is absent.
        if (activity.cameraService != null && intent.hasExtra("_org.gallalio.android.AVC03M_USBCameraService_brd_status")) {
            final int st = intent.getIntExtra("_org.gallalio.android.AVC03M_USBCameraService_brd_status", -1);
            // getIntExtra returns the default -1 when the extra cannot be read as an int, and
            // nothing is updated in that case.
            if (st == -1) return;
            final UVCCamera cam = activity.cameraService.getUvcCamera();
            final boolean capEnabled = cam != null;
            // Disabling first and then enabling only when a camera exists leaves the controls
            // matching the current camera state after every broadcast.
            activity.setCaptureControlsEnabled(false);
            activity.setCaptureControlsEnabled(capEnabled);
            final FloatingActionButton mFloatingRecord = activity
                    .findViewById(R.id.floating_action_record);
            switch (st) {
                case 0: { // recording started
                    activity.findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
                    mFloatingRecord.setImageResource(R.drawable.ic_action_record_stop);
                    mFloatingRecord.setEnabled(capEnabled);
                    break;
                }
                case 1: { // recording stopped
                    ((TextView)activity.findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
                    activity.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                    mFloatingRecord.setImageResource(R.drawable.ic_action_record);
                    mFloatingRecord.setEnabled(capEnabled);
                    break;
                }
                case 18: { // recording duration update
                    ((TextView)activity.findViewById(R.id.textViewRecording)).setText(
                            activity.cameraService.getElapsedText());
                    break;
                }
                case 15: { // camera started
                    // The previous surface is released before a new one is made, so only one
                    // preview Surface is held.
                    if (activity.previewSurface != null) {
                        activity.previewSurface.release();
                        activity.previewSurface = null;
                    }
                    Toast.makeText(activity, R.string.pinch_to_zoom, Toast.LENGTH_LONG).show();
                    SurfaceTexture texture = activity.uvcTextureView.getSurfaceTexture();
                    // If the texture view has no SurfaceTexture yet, previewSurface stays null and
                    // the camera is given null.
                    if (texture != null) activity.previewSurface = new Surface(texture);
                    if (cam != null) cam.setPreviewDisplay(activity.previewSurface);
                    // The float cast keeps the fraction: 1280x720 gives about 1.78 instead of 1.
                    activity.uvcTextureView.setAspectRatio(
                            activity.cameraService.getPreviewWidth() /
                                    (float) activity.cameraService.getPreviewHeight());
                    break;
                }
                case 16: { // camera closed
                    if (activity.previewSurface != null) {
                        activity.previewSurface.release();
                        activity.previewSurface = null;
                    }
                    break;
                }
                case 17: { // camera disconnected
                    if (PreferenceManager.getDefaultSharedPreferences(
                            activity).getBoolean("exit_after_disconnect", false)) {
                        activity.backgroundMode = false;
                        // Finishing is skipped when the activity is already finishing or
                        // destroyed.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // With the service reference cleared, any later broadcast stops at the
                            // first check.
                            activity.cameraService = null;
                            activity.finish();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
