/*
 * Face-lift editor on top of the warp view, with two modes chosen by the manual flag. placeAreas
 * gets a face middle point, a distance ed and whether a face was found, and places one circle
 * under each jaw side. In AUTO, liveOps turns the seek bar into two opposite SHIFT ops, and
 * switching mode can keep them as a step. In MANUAL, each drag collects SHIFT ops, applies them at
 * once to a pixel copy, and pushes them as one step when the finger lifts.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Face lift. AUTO pushes both jaw sides inwards, live from the seek bar, with a left/right
 * balance. MANUAL (liquify) pushes the pixels along each finger drag; the seek bar sets the brush
 * and every drag is one undo step. Without a face, or when opened for liquify only, it starts in
 * MANUAL and reports onEditFinished.
 */
public class FaceLiftView extends WarpView {

    public enum TOGGLE {AUTO, MANUAL}

    /**
     * Starts as liquifyOnly and is forced true when no face was found; setImageSelectStatus
     * changes it after that.
     */
    private boolean manual;
    private boolean faceFound;
    private int brush = 30;
    /**
     * Ops of the running drag, six floats each (SHIFT, x, y, radius, dx, dy) in screen-copy
     * pixels; only the first strokeCount floats are valid.
     */
    private float[] strokeOps;
    private int strokeCount;
    /**
     * Pixel copy of the screen bitmap taken at finger down, null outside a drag; each op is
     * applied to it and copied back in part.
     */
    private int[] livePx;
    private float lastX;
    private float lastY;

    public FaceLiftView(Context context) {
        this(context, null);
    }

    public FaceLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] viewSize, int max, ProgressBar progressBar, boolean liquifyOnly, EditCallback callback) {
        manual = liquifyOnly;
        initWarp(bitmap, viewSize, max, progressBar, callback);
        // Reads faceFound as placeAreas last set it, so a photo without a face opens in MANUAL.
        if (!faceFound) {
            manual = true;
        }
    }

    @Override
    protected void placeAreas(PointF mid, float ed, boolean found) {
        faceFound = found;
        // For ed = 100 and mid (500, 400), the circles sit at (405, 515) and (595, 515) with
        // radius 85.
        float y = mid.y + ed * 1.15f;
        float r = ed * 0.85f;
        setAreas(mid.x - ed * 0.95f, y, r, mid.x + ed * 0.95f, y, r);
    }

    @Override
    protected void onReady() {
        // Unlike the base, only MANUAL reports onEditFinished here.
        if (callback != null) {
            callback.onValueChanged(max, 0);
            if (manual) {
                callback.onEditFinished();
            }
        }
    }

    @Override
    protected float[] liveOps() {
        // No ops in MANUAL or at zero progress, so only the saved steps show.
        if (manual || progress == 0) {
            return null;
        }
        // The left area is pushed right and the right area left, by up to 30% of the radius scaled
        // by amount() and the side weight, and each gets a dy of minus 15% of that shift.
        float s = amount() * 0.3f;
        return new float[]{
                SHIFT, areaX[0], areaY[0], areaR[0], areaR[0] * s * sideWeight(0), -areaR[0] * s * 0.15f,
                SHIFT, areaX[1], areaY[1], areaR[1], -areaR[1] * s * sideWeight(1), -areaR[1] * s * 0.15f};
    }

    /** True in MANUAL (liquify). */
    public boolean getStatus() {
        return manual;
    }

    /**
     * Switches mode. With reset every edit is dropped; without it the current result is kept as a
     * step.
     */
    public void setImageSelectStatus(TOGGLE toggle, boolean reset) {
        // Reset drops every step, including the redo tail. Otherwise liveOps, still seen in the
        // old mode, freezes a non-zero AUTO result as a step.
        if (reset) {
            steps.clear();
            stepCount = 0;
        } else if (!manual && progress > 0) {
            pushStep(liveOps());
        }
        // Zeroed so the new mode starts without live ops; refresh then re-renders from the
        // remaining steps.
        progress = 0;
        balance = 0;
        manual = toggle == TOGGLE.MANUAL;
        refresh();
    }

    @Override
    public void setProgress(int progress) {
        // In MANUAL the value only sets the brush for later drags; nothing is re-rendered.
        if (manual) {
            brush = progress;
        } else {
            super.setProgress(progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In move mode during MANUAL, touches pan and zoom instead of drawing.
        if (manual && moving && current != null && !showOriginal && !hidden) {
            return panZoom(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean handleTouch(MotionEvent event) {
        if (!manual) {
            return false;
        }
        // Updated first so toImage uses the current view size, zoom and pan.
        updateMatrix();
        float[] p = toImage(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                livePx = new int[bw * bh];
                current.getPixels(livePx, 0, bw, 0, 0, bw, bh);
                // Room for ten ops; addOp doubles it as needed.
                strokeOps = new float[60];
                strokeCount = 0;
                lastX = p[0];
                lastY = p[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (livePx != null) {
                    float dx = p[0] - lastX;
                    float dy = p[1] - lastY;
                    // 20 dp plus the brush in view pixels, turned into screen-copy pixels, so the
                    // radius covers fewer photo pixels when zoomed in.
                    float r = toImageLength((20 + brush) * getResources().getDisplayMetrics().density);
                    // A move counts only after at least r/8 pixels (never under 2); for r = 40
                    // that is 5 pixels. The shift is 60% of the move, taken from the last op's
                    // point.
                    if (Math.hypot(dx, dy) >= Math.max(2f, r / 8f)) {
                        addOp(lastX, lastY, r, dx * 0.6f, dy * 0.6f);
                        lastX = p[0];
                        lastY = p[1];
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Null means the drag did not start here; a drag with no ops pushes no step.
                if (livePx != null) {
                    livePx = null;
                    if (strokeCount > 0) {
                        float[] ops = new float[strokeCount];
                        System.arraycopy(strokeOps, 0, ops, 0, strokeCount);
                        pushStep(ops);
                        if (callback != null) {
                            callback.onEditStarted();
                        }
                    }
                }
                break;
        }
        return true;
    }

    private void addOp(float x, float y, float r, float dx, float dy) {
        // Grows when the next six floats would not fit, so 60 floats become 120 at the eleventh
        // op.
        if (strokeCount + 6 > strokeOps.length) {
            float[] grown = new float[strokeOps.length * 2];
            System.arraycopy(strokeOps, 0, grown, 0, strokeCount);
            strokeOps = grown;
        }
        float[] op = {SHIFT, x, y, r, dx, dy};
        System.arraycopy(op, 0, strokeOps, strokeCount, 6);
        strokeCount += 6;
        // runOps gets only this op. Then only its bounding square, clamped to the bitmap, is
        // copied into current, starting at offset y0 * bw + x0.
        runOps(livePx, bw, bh, 1f, op);
        int x0 = Math.max(0, (int) (x - r));
        int y0 = Math.max(0, (int) (y - r));
        int x1 = Math.min(bw, (int) (x + r) + 1);
        int y1 = Math.min(bh, (int) (y + r) + 1);
        // A square wholly outside the bitmap is empty after clamping and is skipped.
        if (x1 > x0 && y1 > y0) {
            current.setPixels(livePx, y0 * bw + x0, bw, x0, y0, x1 - x0, y1 - y0);
        }
        invalidate();
    }
}
