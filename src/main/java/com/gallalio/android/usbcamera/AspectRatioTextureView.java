/*
 * Keeps a TextureView at a set width-to-height ratio by shrinking one side of the space offered
 * during measuring.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    /**
     * -1 until set; onMeasure applies it only above 0, so a value of 0 also leaves measuring
     * unchanged.
     */
    private double aspectRatio = -1.0;

    public AspectRatioTextureView(Context context) { super(context); }
    public AspectRatioTextureView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setAspectRatio(double val) {
        if (val < 0) throw new IllegalArgumentException();
        if (aspectRatio != val) {
            aspectRatio = val;
            // Requests a new measure pass only when the value actually changes.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0.0) {
            int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int currentHeight = MeasureSpec.getSize(heightMeasureSpec);

            int paddingWidth = getPaddingLeft() + getPaddingRight();
            int paddingHeight = getPaddingTop() + getPaddingBottom();

            // The ratio is compared on the content area, and padding is added back after resizing.
            currentWidth -= paddingWidth;
            currentHeight -= paddingHeight;

            double currentRatio = currentWidth / (double) currentHeight;
            // Example: ratio 16/9 in 1000x1000 content gives diff near 0.78, so height becomes
            // 1000/1.778 = 562; a mismatch within 1% keeps the offered specs.
            double diff = (aspectRatio / currentRatio) - 1.0;
            if (Math.abs(diff) > 0.01) {
                if (diff > 0.0) {
                    currentHeight = (int) (currentWidth / aspectRatio);
                } else {
                    currentWidth = (int) (currentHeight * aspectRatio);
                }

                currentWidth += paddingWidth;
                currentHeight += paddingHeight;

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(currentWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
