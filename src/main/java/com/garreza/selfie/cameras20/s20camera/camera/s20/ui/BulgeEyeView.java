/*
 * Magnifies two eye areas placed from the face midpoint and eye distance. The strength is read
 * through liveOps from the current areas instead of being pushed as steps, so both a strength
 * change and an area move call refreshAsync.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Big eyes: magnifies the two eye areas. Renders off the main thread and reports onRangeChanged
 * when done.
 */
public class BulgeEyeView extends WarpView {

    public BulgeEyeView(Context context) {
        this(context, null);
    }

    public BulgeEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback) {
        initWarp(bitmap, viewSize, 100, progressBar, callback);
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        // Centres sit half the eye distance either side of mid, and the radius is that same half.
        // Example: ed 80 gives radius 40 at mid.x minus and plus 40.
        float r = ed * 0.5f;
        setAreas(mid.x - ed / 2f, mid.y, r, mid.x + ed / 2f, mid.y, r);
    }

    @Override
    protected float[] liveOps() {
        // 0.45 times amount(), then weighted per side by sideWeight.
        float s = amount() * 0.45f;
        return new float[]{
                BULGE, areaX[0], areaY[0], areaR[0], s * sideWeight(0), 0,
                BULGE, areaX[1], areaY[1], areaR[1], s * sideWeight(1), 0};
    }

    public void processBulgeEye(double strength) {
        // A fractional strength is truncated toward zero.
        progress = (int) strength;
        refreshAsync();
    }

    @Override
    protected void onAreasMoved() {
        refreshAsync();
    }
}
