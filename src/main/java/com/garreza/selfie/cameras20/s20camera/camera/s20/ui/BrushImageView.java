/*
 * Paints layers into the photo with a round brush and keeps each finished stroke as an undo step.
 * ACTION_DOWN copies current's pixels into livePx and starts a Stroke. Moves record every point
 * but dab only after the finger has travelled far enough; each dab hands livePx and the layer to
 * WarpHelper.blendCircle and copies just the touched box back to current. On release the stroke is
 * pushed as a step. render later replays the stored strokes, on the screen copy with cached layers
 * or at another scale with layers built from the unedited pixels.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.List;

/**
 * An edit view painted with a round brush. Each stroke blends one layer (a changed copy of the
 * photo, see makeLayer) into the photo under the brush; strokes are the undo steps.
 */
public abstract class BrushImageView extends EditImageView {
    /**
     * Screen-size layers by layer index, built from original on first use and dropped in
     * onDataSet, reset and destory so that a changed photo rebuilds them.
     */
    private final SparseArray<int[]> layerCache = new SparseArray<>();
    /**
     * Pixels of current for the stroke in progress; each dab works on this array and copies its
     * box back. It is null between strokes.
     */
    private int[] livePx;
    private Stroke stroke;
    private float lastDabX;
    private float lastDabY;
    protected int brushSize = 25;
    protected boolean circleShown;
    protected int layer;
    protected float amount = 0.7f;

    /** One brush stroke, in screen-copy pixels. */
    protected static class Stroke {
        final int layer;
        final float radius;
        final float amount;
        /**
         * Flat x,y pairs; count counts floats, so a stroke of n points has count 2n.
         */
        float[] points = new float[32];
        int count;

        Stroke(int layer, float radius, float amount) {
            this.layer = layer;
            this.radius = radius;
            this.amount = amount;
        }

        void add(float x, float y) {
            if (count + 2 > points.length) {
                float[] grown = new float[points.length * 2];
                System.arraycopy(points, 0, grown, 0, count);
                points = grown;
            }
            points[count++] = x;
            points[count++] = y;
        }
    }

    public BrushImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The target the brush blends towards, made from the unedited photo px (w x h); scale is the
     * photo's size over the screen copy's.
     */
    protected abstract int[] makeLayer(int layer, int[] px, int w, int h, float scale);

    @Override
    protected void onDataSet() {
        layerCache.clear();
    }

    private int[] screenLayer(int layer) {
        int[] cached = layerCache.get(layer);
        if (cached == null) {
            int[] px = new int[bw * bh];
            original.getPixels(px, 0, bw, 0, 0, bw, bh);
            cached = makeLayer(layer, px, bw, bh, 1f);
            layerCache.put(layer, cached);
        }
        return cached;
    }

    @Override
    protected void render(int[] px, int w, int h, float scale, List<Object> steps) {
        // True only when rendering the screen copy itself, so cached screen layers can be reused;
        // any other size or scale builds its layers fresh for this call, once per layer index.
        boolean screen = scale == 1f && w == bw && h == bh;
        // Layers must come from the pixels before any stroke is replayed, because replay changes
        // px in place; the screen path needs no copy since its layers come from original.
        int[] base = screen ? null : px.clone();
        SparseArray<int[]> layers = new SparseArray<>();
        for (Object o : steps) {
            Stroke s = (Stroke) o;
            int[] l = layers.get(s.layer);
            if (l == null) {
                l = screen ? screenLayer(s.layer) : makeLayer(s.layer, base, w, h, scale);
                layers.put(s.layer, l);
            }
            replay(px, l, w, h, s, scale);
        }
    }

    private static void replay(int[] px, int[] l, int w, int h, Stroke s, float scale) {
        // Dabs are spaced by a quarter of the scaled radius, at least one pixel, the same rule
        // ACTION_MOVE uses live. Example: radius 20 at scale 1 gives step 5; points at x 0, 3 and
        // 6 dab at 0 and 6, and 3 is skipped because it is only 3 from the last dab.
        float r = s.radius * scale;
        float step = Math.max(1f, r / 4f);
        float px0 = s.points[0] * scale;
        float py0 = s.points[1] * scale;
        WarpHelper.blendCircle(px, l, w, h, px0, py0, r, s.amount);
        for (int i = 2; i < s.count; i += 2) {
            float x = s.points[i] * scale;
            float y = s.points[i + 1] * scale;
            float d = (float) Math.hypot(x - px0, y - py0);
            // Distance is taken from the last dabbed point, not the previous point, so slow moves
            // still add up to a dab.
            if (d >= step) {
                WarpHelper.blendCircle(px, l, w, h, x, y, r, s.amount);
                px0 = x;
                py0 = y;
            }
        }
    }

    protected void setBrushSize(int size) {
        brushSize = size;
        invalidate();
    }

    public void showCircle(boolean show) {
        circleShown = show;
        invalidate();
    }

    private float brushRadius() {
        // brushSize is in density-independent units; density turns it into screen pixels before
        // toImageLength.
        return toImageLength(brushSize * getResources().getDisplayMetrics().density);
    }

    @Override
    public void reset() {
        layerCache.clear();
        super.reset();
    }

    @Override
    public void destory() {
        layerCache.clear();
        livePx = null;
        super.destory();
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (circleShown) {
            canvas.drawCircle(bw / 2f, bh / 2f, brushRadius(), circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (current == null || current.isRecycled() || hidden) {
            return false;
        }
        if (moving) {
            return panZoom(event);
        }
        // While the original is shown, touches are consumed but paint nothing.
        if (showOriginal) {
            return true;
        }
        updateMatrix();
        float[] p = toImage(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                livePx = new int[bw * bh];
                current.getPixels(livePx, 0, bw, 0, 0, bw, bh);
                stroke = new Stroke(layer, brushRadius(), amount);
                stroke.add(p[0], p[1]);
                dab(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    stroke.add(p[0], p[1]);
                    if (Math.hypot(p[0] - lastDabX, p[1] - lastDabY) >= Math.max(1f, stroke.radius / 4f)) {
                        dab(p[0], p[1]);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stroke != null) {
                    // Cancel is handled like release, so an interrupted stroke still becomes an
                    // undo step.
                    pushStep(stroke);
                    stroke = null;
                    livePx = null;
                    if (callback != null) {
                        callback.onEditStarted();
                    }
                }
                break;
        }
        return true;
    }

    private void dab(float x, float y) {
        lastDabX = x;
        lastDabY = y;
        float r = stroke.radius;
        WarpHelper.blendCircle(livePx, screenLayer(stroke.layer), bw, bh, x, y, r, stroke.amount);
        // Only the circle's bounding box, clipped to the bitmap, is copied back. Example: x 10 and
        // r 5 on a wide bitmap give columns 5 to 15 (x1 is 16, exclusive); a dab wholly outside
        // the bitmap leaves an empty box and skips setPixels.
        int x0 = Math.max(0, (int) (x - r));
        int y0 = Math.max(0, (int) (y - r));
        int x1 = Math.min(bw, (int) (x + r) + 1);
        int y1 = Math.min(bh, (int) (y + r) + 1);
        if (x1 > x0 && y1 > y0) {
            current.setPixels(livePx, y0 * bw + x0, bw, x0, y0, x1 - x0, y1 - y0);
        }
        invalidate();
    }
}
