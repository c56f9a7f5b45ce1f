/*
 * Passes hardware media-button presses into the app: a system media-button broadcast is rewrapped
 * under an app-private action and sent through LocalBroadcastManager.
 */
package com.gallalio.android.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class RemoteMediaButtonReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            return;
        }

        // A broadcast without a key event is dropped.
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null) {
            final Intent wrappedIntent = new Intent();
            wrappedIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            wrappedIntent.setAction("_com.gallalio.android.usbcamera_ACTION_MEDIA_BUTTON_EVENT"
            );
            // sendBroadcastSync runs the matching local receivers before this returns.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(wrappedIntent);
        }
    }
}
