package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Hips: pushes the two hip sides outwards, live from the seek bar.
 */
public class PelvisView extends WarpView {

    public PelvisView(Context context) {
        this(context, null);
    }

    public PelvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, int max, EditCallback callback) {
        initWarp(bitmap, viewSize, max, null, callback);
    }

    @Override
    protected void onReady() {
        if (callback != null) {
            callback.onValueChanged(max, 0);
        }
    }

    @Override
    protected boolean usesFace() {
        return false;
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        float r = bw * 0.2f;
        float y = bh * 0.62f;
        setAreas(bw * 0.28f, y, r, bw * 0.72f, y, r);
    }

    @Override
    protected float[] liveOps() {
        float s = amount() * 0.35f;
        return new float[]{
                SHIFT, areaX[0], areaY[0], areaR[0], -areaR[0] * s * sideWeight(0), 0,
                SHIFT, areaX[1], areaY[1], areaR[1], areaR[1] * s * sideWeight(1), 0};
    }
}
