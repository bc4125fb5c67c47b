package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.FeatureSource;

import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * An edit view that reshapes round areas of the photo (bulge, pinch or push). The areas start on
 * the detected face, or at fixed places, and can be dragged by hand in move mode. Steps are arrays
 * of warp operations: {kind, x, y, radius, a, b} each, kind 0 = bulge(a), 1 = shift(a, b).
 */
public abstract class WarpView extends EditImageView {
    protected static final int BULGE = 0;
    protected static final int SHIFT = 1;

    protected float[] areaX = new float[0];
    protected float[] areaY = new float[0];
    protected float[] areaR = new float[0];
    protected int progress;
    protected int max = 100;
    protected int balance;
    protected boolean processing;
    protected boolean areaMoved;
    private int dragArea = -1;
    private float dragDx;
    private float dragDy;

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void initWarp(Bitmap bitmap, int[] viewSize, int max, ProgressBar progressBar, EditCallback callback) {
        this.max = max > 0 ? max : 100;
        this.progress = 0;
        this.balance = 0;
        initData(bitmap, viewSize, progressBar, callback);
    }

    @Override
    protected void onDataSet() {
        placeAreas();
    }

    /** Puts the areas on the first detected face, or at the default places. */
    protected void placeAreas() {
        if (usesFace()) {
            SparseArray faces = FeatureSource.detectFaces(original);
            FeatureSource source = new FeatureSource(faces);
            if (source.getFaceCount() > 0) {
                int best = 0;
                for (int i = 1; i < source.getFaceCount(); i++) {
                    if (source.getEyesDistance(i, 1f) > source.getEyesDistance(best, 1f)) {
                        best = i;
                    }
                }
                placeAreas(source.getMidPoint(best, 1f), source.getEyesDistance(best, 1f), true);
                return;
            }
        }
        placeAreas(new PointF(bw / 2f, bh * 0.42f), bw * 0.22f, false);
    }

    /** True for the face tools, which look for a face first. */
    protected boolean usesFace() {
        return true;
    }

    /** Sets areaX/Y/R from the point between the eyes and the eye distance (or defaults). */
    protected abstract void placeAreas(PointF mid, float eyesDistance, boolean found);

    /** The live warp for the current progress and balance, as operations in screen-copy pixels. */
    protected abstract float[] liveOps();

    protected void setAreas(float... xyr) {
        int n = xyr.length / 3;
        areaX = new float[n];
        areaY = new float[n];
        areaR = new float[n];
        for (int i = 0; i < n; i++) {
            areaX[i] = xyr[i * 3];
            areaY[i] = xyr[i * 3 + 1];
            areaR[i] = xyr[i * 3 + 2];
        }
    }

    /** Weight of the left (side 0) or right (side 1) area for the balance, 0..1. */
    protected float sideWeight(int side) {
        if (side == 0) {
            return balance > 0 ? 1f - balance / 100f : 1f;
        }
        return balance < 0 ? 1f + balance / 100f : 1f;
    }

    protected float amount() {
        return (float) progress / max;
    }

    @Override
    protected void render(int[] px, int w, int h, float scale, List<Object> steps) {
        for (Object step : steps) {
            runOps(px, w, h, scale, (float[]) step);
        }
        runOps(px, w, h, scale, liveOps());
    }

    protected static void runOps(int[] px, int w, int h, float scale, float[] ops) {
        if (ops == null) {
            return;
        }
        for (int i = 0; i + 5 < ops.length; i += 6) {
            if (ops[i] == BULGE) {
                WarpHelper.bulge(px, w, h, ops[i + 1] * scale, ops[i + 2] * scale, ops[i + 3] * scale, ops[i + 4]);
            } else {
                WarpHelper.shift(px, w, h, ops[i + 1] * scale, ops[i + 2] * scale, ops[i + 3] * scale, ops[i + 4] * scale, ops[i + 5] * scale);
            }
        }
    }

    /** Renders off the main thread, then reports onRangeChanged (processing done). */
    protected void refreshAsync() {
        if (original == null) {
            return;
        }
        final List<Object> snapshot = new java.util.ArrayList<>(steps.subList(0, stepCount));
        final float[] live = liveOps();
        final int w = bw;
        final int h = bh;
        // The pixels are read here, on the main thread, where the bitmap is recycled when the tool closes.
        final int[] px = new int[w * h];
        original.getPixels(px, 0, w, 0, 0, w, h);
        Single.fromCallable(() -> {
            for (Object step : snapshot) {
                runOps(px, w, h, 1f, (float[]) step);
            }
            runOps(px, w, h, 1f, live);
            return px;
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(out -> {
            if (current != null && !current.isRecycled()) {
                current.setPixels(out, 0, w, 0, 0, w, h);
                invalidate();
            }
            onRendered();
        }, e -> onRendered());
    }

    protected void onRendered() {
        if (callback != null) {
            callback.onRangeChanged(0, max, progress, balance);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        refresh();
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setProcessingFlag(boolean processing) {
        this.processing = processing;
    }

    public void setAreaMoved(boolean areaMoved) {
        this.areaMoved = areaMoved;
    }

    @Override
    public void reset() {
        progress = 0;
        balance = 0;
        super.reset();
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (moving) {
            for (int i = 0; i < areaX.length; i++) {
                canvas.drawCircle(areaX[i], areaY[i], areaR[i], circlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (current == null || hidden || showOriginal) {
            return current != null;
        }
        if (!moving) {
            return handleTouch(event);
        }
        updateMatrix();
        float[] p = toImage(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragArea = -1;
                float best = Float.MAX_VALUE;
                for (int i = 0; i < areaX.length; i++) {
                    float d = (float) Math.hypot(p[0] - areaX[i], p[1] - areaY[i]);
                    if (d < areaR[i] * 1.5f && d < best) {
                        best = d;
                        dragArea = i;
                    }
                }
                if (dragArea < 0) {
                    return panZoom(event);
                }
                dragDx = areaX[dragArea] - p[0];
                dragDy = areaY[dragArea] - p[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragArea < 0) {
                    return panZoom(event);
                }
                areaX[dragArea] = Math.max(0, Math.min(bw, p[0] + dragDx));
                areaY[dragArea] = Math.max(0, Math.min(bh, p[1] + dragDy));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragArea >= 0) {
                    dragArea = -1;
                    areaMoved = true;
                    onAreasMoved();
                } else {
                    panZoom(event);
                }
                break;
            default:
                if (dragArea < 0) {
                    return panZoom(event);
                }
        }
        return true;
    }

    /** Touches outside move mode; none by default. */
    protected boolean handleTouch(MotionEvent event) {
        return false;
    }

    /** Called when an area was dragged to a new place. */
    protected void onAreasMoved() {
        refresh();
    }

    @Override
    public void destory() {
        Arrays.fill(areaR, 0);
        super.destory();
    }
}
