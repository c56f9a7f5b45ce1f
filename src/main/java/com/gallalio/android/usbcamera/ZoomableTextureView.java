package com.gallalio.android.usbcamera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch zoom and pan are applied through the TextureView transform, with scale kept in [1, 7].
 * touchMode is 0 when idle, 1 while dragging and 2 while pinching.
 */
public class ZoomableTextureView extends AspectRatioTextureView {
    private ScaleGestureDetector scaleDetector;
    float maxOffsetX;
    float maxOffsetY;
    float minScale = 1.0f;
    float maxScale = 7.0f;
    float scale = 1.0f;
    int touchMode = 0;

    Matrix transformMatrix = new Matrix();
    float matrixValues[] = new float[9];

    private final Context context;

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        initScaleDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScaleDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initScaleDetector();
    }

    private void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(context, new com.gallalio.android.usbcamera.ZoomGestureListener(this));
    }

    // A pinch has begun, so moves belong to it.
    final void onScaleStarted() {
        touchMode = 2;
    }

    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            touchMode = 2;

            float scaleFactor = detector.getScaleFactor();
            final float oldScale = scale;
            scale *= scaleFactor;

            // When scale is clamped, the factor is cut to what reaches the limit, so the matrix
            // keeps the stored scale.
            if(scale < minScale) {
                scale = minScale;
                scaleFactor = minScale / oldScale;
            } else if(scale > maxScale) {
                scale = maxScale;
                scaleFactor = maxScale / oldScale;
            }

            // Keeps the floor at 1 even if minScale is lowered.
            if(scale <= 1) {
                scale = 1;
                scaleFactor = 1 / oldScale;
            }

            // Pan range is the overflow beyond the view. For example, width 1000 at scale 2 allows
            // 1000 px.
            maxOffsetX = getWidth() * (scale - 1.0f);
            maxOffsetY = getHeight() * (scale - 1.0f);

            final float scaleTranslateX = (1.0f - scaleFactor) * detector.getFocusX();
            final float scaleTranslateY = (1.0f - scaleFactor) * detector.getFocusY();

            transformMatrix.postTranslate(scaleTranslateX, scaleTranslateY);
            transformMatrix.postScale(scaleFactor, scaleFactor);

            return true;
        }
    }

    @Override
    public final void setAspectRatio(double aspectRatio) {
        super.setAspectRatio(aspectRatio);
        // Any aspect change resets the matrix to identity, because setScale overwrites the
        // translation.
        scale = 1.0f;
        transformMatrix.setTranslate(0, 0);
        transformMatrix.setScale(1.0f, 1.0f);
        setTransform(transformMatrix);
        invalidate();
    }

    private PointF last = new PointF();
    private PointF compareDown = new PointF();

    public final void handleTouch(MotionEvent e) {
        scaleDetector.onTouchEvent(e);

        // Offsets are read before this event's move is applied.
        transformMatrix.getValues(matrixValues);

        final float transX = matrixValues[Matrix.MTRANS_X]; // 偏移量.
        final float transY = matrixValues[Matrix.MTRANS_Y]; // 偏移量.

        PointF point = new PointF(e.getX(), e.getY());

        switch(e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger re-anchors to pointer 0, since getX() reads the first pointer.
                last.set(e.getX(), e.getY());
                compareDown.set(last);
                touchMode = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                // Panning works only while pinching or while dragging a zoomed-in view.
                if(touchMode == 2 || (touchMode == 1 && scale > minScale)) {
                    if(scale >= 1) {
                        float deltaX = point.x - last.x;
                        float deltaY = point.y - last.y;

                        // Keeps translation within [-maxOffset, 0]. For example, with maxOffsetX
                        // 1000, transX -900 and deltaX -200, delta is cut to -100 and transX ends
                        // at -1000.
                        if (transY + deltaY > 0) {
                            deltaY = -transY;
                        } else if (transY + deltaY < -maxOffsetY) {
                            deltaY = -(maxOffsetY + transY);
                        }

                        if (transX + deltaX > 0) {
                            deltaX = -transX;
                        } else if (transX + deltaX < -maxOffsetX) {
                            deltaX = -(maxOffsetX + transX);
                        }

                        transformMatrix.postTranslate(deltaX, deltaY);
                        last.set(point.x, point.y);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
        }

        setTransform(transformMatrix);
        invalidate();
        Log.w("Zoom", e.toString());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Unwraps the Bundle written by onSaveInstanceState so the superclass receives its own
        // state.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        return bundle;
    }
}
