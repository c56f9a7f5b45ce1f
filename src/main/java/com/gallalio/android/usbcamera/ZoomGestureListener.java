/*
 * Pinch handler for ZoomableTextureView. It multiplies the view's scale by each gesture step,
 * clamps it to the view's min and max, and applies the matching step to the view's transform
 * matrix. At scale 1 or more the step is centred on the fingers, and when zooming out the
 * translation is pulled back inside the pan limits. Below 1 the step is centred on the view.
 */
package com.gallalio.android.usbcamera;

import android.view.ScaleGestureDetector;

final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    final ZoomableTextureView view;
    ZoomGestureListener(ZoomableTextureView view)
    {
        this.view = view;
    }

    public final boolean onScale(ScaleGestureDetector detector)
    {
        float scaleFactor = detector.getScaleFactor();
        float oldScale = view.scale;
        view.scale = view.scale * scaleFactor;
        // When the scale is clamped, the step is recomputed so the matrix lands exactly on the
        // limit. At scale 2 with a max of 3 and a step of 2, scale becomes 3 and the applied step
        // is 1.5.
        if(view.scale > view.maxScale)
        {
            view.scale = view.maxScale;
            scaleFactor = view.maxScale / oldScale;
        } else
        if(view.scale < view.minScale)
        {
            view.scale = view.minScale;
            scaleFactor = view.minScale / oldScale;
        }
        // These are the largest pans on each axis: a 1000 px wide view at scale 2 can shift up to
        // 1000 px.
        view.maxOffsetX = view.getWidth() * view.scale - view.getWidth();
        view.maxOffsetY = view.getHeight() * view.scale - view.getHeight();
        if(view.scale >= 1.0F)
        {
            view.transformMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            if(scaleFactor < 1.0F)
            {
                view.transformMatrix.getValues(view.matrixValues);
                // Indices 2 and 5 of the 3x3 matrix values hold the x and y translation.
                float translateX = view.matrixValues[2];
                float translateY = view.matrixValues[5];
                // The vertical limit is applied only once the view has a width; the horizontal
                // limit is always applied.
                if(view.getWidth() > 0)
                {
                    // Translation must stay between -maxOffset and 0. With maxOffsetY at 500, a ty
                    // of -600 moves down by 100, and a ty of 20 moves up by 20.
                    if(translateY < -view.maxOffsetY)
                    {
                        view.transformMatrix.postTranslate(0.0F, -(translateY + view.maxOffsetY));
                    } else
                    if(translateY > 0.0F)
                    {
                        view.transformMatrix.postTranslate(0.0F, -translateY);
                    }
                }
                if(translateX < -view.maxOffsetX)
                {
                    view.transformMatrix.postTranslate(-(translateX + view.maxOffsetX), 0.0F);
                } else
                if(translateX > 0.0F)
                {
                    view.transformMatrix.postTranslate(-translateX, 0.0F);
                }
            }
        } else
        {
            view.transformMatrix.postScale(scaleFactor, scaleFactor, view.getWidth() / 2, view.getHeight() / 2);
        }
        return true;
    }

    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // The view is told that a pinch started, and returning true accepts the gesture so onScale
        // calls follow.
        view.onScaleStarted();
        return true;
    }
}
