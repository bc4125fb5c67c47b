/*
 * Adds a pair of bulge operations at fixed image positions, independent of any face. Each call
 * with a non-zero strength pushes one undoable step, and every call then calls refreshAsync;
 * onRendered also reports onEditStarted.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Breast: each call adds one bulge step on the two areas (undoable). Renders off the main thread,
 * then reports onRangeChanged and onEditStarted.
 */
public class BulgeBreastView extends WarpView {

    public BulgeBreastView(Context context) {
        this(context, null);
    }

    public BulgeBreastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback) {
        initWarp(bitmap, viewSize, 100, progressBar, callback);
    }

    @Override
    protected boolean usesFace() {
        return false;
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        // The face arguments are ignored: two circles of radius 13% of the width, touching at the
        // horizontal centre, 42% down. Example: bw 1000 gives radius 130 with centres at x 370 and
        // 630.
        float r = bw * 0.13f;
        float y = bh * 0.42f;
        setAreas(bw * 0.5f - r, y, r, bw * 0.5f + r, y, r);
    }

    @Override
    protected float[] liveOps() {
        return null;
    }

    public void processBulgeBreast(int strength) {
        // Zero pushes nothing but still re-renders. Otherwise 100 maps to 0.4, so 50 gives 0.2.
        // The step copies the area values of this moment, so later area moves do not change it and
        // onAreasMoved only redraws.
        if (strength != 0) {
            float s = strength / 100f * 0.4f;
            pushStep(new float[]{
                    BULGE, areaX[0], areaY[0], areaR[0], s, 0,
                    BULGE, areaX[1], areaY[1], areaR[1], s, 0});
        }
        refreshAsync();
    }

    @Override
    protected void onRendered() {
        super.onRendered();
        if (callback != null) {
            callback.onEditStarted();
        }
    }

    @Override
    protected void onAreasMoved() {
        invalidate();
    }
}
