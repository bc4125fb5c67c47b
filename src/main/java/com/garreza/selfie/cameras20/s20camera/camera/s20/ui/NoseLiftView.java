package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Nose: narrows the two sides of the nose (a pinch on each wing), live from the seek bar.
 */
public class NoseLiftView extends WarpView {

    public NoseLiftView(Context context) {
        this(context, null);
    }

    public NoseLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, int max, ProgressBar progressBar, EditCallback callback) {
        initWarp(bitmap, viewSize, max, progressBar, callback);
    }

    @Override
    protected void onReady() {
        // The fragment lays out its own controls (it calls onEditFinished itself).
        if (callback != null) {
            callback.onValueChanged(max, 0);
        }
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        float y = mid.y + ed * 0.75f;
        float r = ed * 0.32f;
        setAreas(mid.x - ed * 0.2f, y, r, mid.x + ed * 0.2f, y, r);
    }

    @Override
    protected float[] liveOps() {
        float s = amount() * 0.35f;
        return new float[]{
                SHIFT, areaX[0], areaY[0], areaR[0], areaR[0] * s * sideWeight(0), 0,
                SHIFT, areaX[1], areaY[1], areaR[1], -areaR[1] * s * sideWeight(1), 0};
    }
}
