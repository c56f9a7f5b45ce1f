/*
 * TextureView listener that reacts only to the surface going away: it releases the activity's
 * preview surface and clears the field. The other three callbacks are empty.
 */
package com.gallalio.android.usbcamera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

final class SurfaceListener implements TextureView.SurfaceTextureListener {
    final MainActivity activity;
    SurfaceListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture)
    {
        if(activity.previewSurface != null)
        {
            activity.previewSurface.release();
            activity.previewSurface = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself; the
        // activity's preview surface has already been released above.
        return true;
    }
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int i, int j) {}
    public final void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int i, int j) {}
    public final void onSurfaceTextureUpdated(SurfaceTexture surfacetexture) {}
}
