/* Stand-in for the UVC camera library's AspectRatioSurfaceView (com.herohan:UVCAndroid is served
 * by no registry here): a SurfaceView whose measured size keeps the ratio given to setAspectRatio. */
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    private double mRatio;   /* width / height; 0 = fill what the parent gives */

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mRatio = (double) width / height;
        requestLayout();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (mRatio <= 0) return;
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        // Shrinks the side that is too long, so the view fits inside what the parent gives.
        if (w > h * mRatio) w = (int) Math.round(h * mRatio);
        else h = (int) Math.round(w / mRatio);
        setMeasuredDimension(w, h);
    }
}
