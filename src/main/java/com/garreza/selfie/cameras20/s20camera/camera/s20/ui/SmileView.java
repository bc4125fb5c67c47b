/*
 * Places two mouth-corner areas from the face midpoint and the eye distance. It then shifts them
 * up and slightly outwards, mirrored between the two sides, by an amount scaled from the seek bar.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Smile: lifts the two mouth corners, live from the seek bar.
 */
public class SmileView extends WarpView {

    public SmileView(Context context) {
        this(context, null);
    }

    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, int max, ProgressBar progressBar, EditCallback callback) {
        initWarp(bitmap, viewSize, max, progressBar, callback);
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        // The corners sit 1.25 eye distances below the midpoint and half an eye distance to each
        // side; with ed = 100 they are at mid.x ± 50, mid.y + 125, radius 40.
        float y = mid.y + ed * 1.25f;
        float r = ed * 0.4f;
        setAreas(mid.x - ed * 0.5f, y, r, mid.x + ed * 0.5f, y, r);
    }

    @Override
    protected float[] liveOps() {
        float s = amount() * 0.3f;
        // Both areas move up by r * s and outwards by 30% of that; with r = 40 and amount() = 1, s
        // = 0.3 gives a lift of 12 and a sideways shift of 3.6, each times sideWeight.
        return new float[]{
                SHIFT, areaX[0], areaY[0], areaR[0], -areaR[0] * s * 0.3f * sideWeight(0), -areaR[0] * s * sideWeight(0),
                SHIFT, areaX[1], areaY[1], areaR[1], areaR[1] * s * 0.3f * sideWeight(1), -areaR[1] * s * sideWeight(1)};
    }

    /**
     * @param areas also puts the mouth areas back where they started
     */
    public void reset(boolean areas) {
        // The areas are placed again only once a photo is loaded, and the base reset runs either
        // way.
        if (areas && original != null) {
            placeAreas();
        }
        reset();
    }
}
