package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Hips and waist: moves the two sides of the body sideways, live from the seek bar. The sides sit
 * at sideX and 1 - sideX of the width, at sideY of the height, radius sideR of the width; direction
 * 1 pushes them outwards, -1 inwards.
 */
public abstract class SideWarpView extends WarpView {
    private final float sideX;
    private final float sideY;
    private final float sideR;
    private final float direction;

    public SideWarpView(Context context, AttributeSet attrs, float sideX, float sideY, float sideR, float direction) {
        super(context, attrs);
        this.sideX = sideX;
        this.sideY = sideY;
        this.sideR = sideR;
        this.direction = direction;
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
        float r = bw * sideR;
        float y = bh * sideY;
        setAreas(bw * sideX, y, r, bw * (1f - sideX), y, r);
    }

    @Override
    protected float[] liveOps() {
        float s = amount() * 0.35f * direction;
        return new float[]{
                SHIFT, areaX[0], areaY[0], areaR[0], -areaR[0] * s * sideWeight(0), 0,
                SHIFT, areaX[1], areaY[1], areaR[1], areaR[1] * s * sideWeight(1), 0};
    }
}
