package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the beauty and body edit views. It keeps a screen-size copy of the photo and the edited
 * copy, draws one of them fitted to the view (panned and zoomed in move mode), keeps the edit steps
 * for undo/redo and replays them on the full-resolution photo when saving.
 */
public abstract class EditImageView extends View {
    protected Activity activity;
    protected Bitmap original;
    protected Bitmap current;
    protected int bw;
    protected int bh;
    protected ProgressBar progressBar;
    protected EditCallback callback;
    protected boolean showOriginal;
    protected boolean moving;
    protected boolean hidden;
    protected final ArrayList<Object> steps = new ArrayList<>();
    protected int stepCount;
    protected final Matrix drawMatrix = new Matrix();
    protected final Matrix inverse = new Matrix();
    protected final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float zoom = 1f;
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;
    private float lastSpan;

    public EditImageView(Context context) {
        this(context, null);
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        circlePaint.setColor(0xCCFFFFFF);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Makes the screen-size copies. viewSize is the size the photo is shown at (null keeps the
     * photo's size). The view reports that it is ready through onReady on the next frame.
     */
    protected void initData(Bitmap bitmap, int[] viewSize, ProgressBar progressBar, EditCallback callback) {
        this.progressBar = progressBar;
        this.callback = callback;
        steps.clear();
        stepCount = 0;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int w = viewSize != null && viewSize[0] > 0 ? viewSize[0] : bitmap.getWidth();
        int h = viewSize != null && viewSize[1] > 0 ? viewSize[1] : bitmap.getHeight();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        original = scaled.copy(Bitmap.Config.ARGB_8888, false);
        current = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bw = w;
        bh = h;
        onDataSet();
        post(() -> {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.INVISIBLE);
            }
            onReady();
        });
        invalidate();
    }

    /** Called right after the copies are made, before onReady. */
    protected void onDataSet() {
    }

    /** Tells the fragment that the view is ready: onValueChanged, then onEditFinished. */
    protected void onReady() {
        if (callback != null) {
            callback.onValueChanged(100, 0);
            callback.onEditFinished();
        }
    }

    /** Applies the steps (and the live settings) to px, a w x h photo; scale maps view pixels. */
    protected abstract void render(int[] px, int w, int h, float scale, List<Object> steps);

    /** Re-renders the screen copy from the original. */
    protected void refresh() {
        if (original == null || current == null || current.isRecycled()) {
            return;
        }
        int[] px = new int[bw * bh];
        original.getPixels(px, 0, bw, 0, 0, bw, bh);
        render(px, bw, bh, 1f, new ArrayList<>(steps.subList(0, stepCount)));
        current.setPixels(px, 0, bw, 0, 0, bw, bh);
        invalidate();
    }

    protected void pushStep(Object step) {
        while (steps.size() > stepCount) {
            steps.remove(steps.size() - 1);
        }
        steps.add(step);
        stepCount++;
    }

    public boolean isUndo() {
        return stepCount > 0;
    }

    public boolean isRedo() {
        return stepCount < steps.size();
    }

    public void undo() {
        if (isUndo()) {
            stepCount--;
            refresh();
        }
    }

    public void redo() {
        if (isRedo()) {
            stepCount++;
            refresh();
        }
    }

    /** Drops every step and shows the unedited photo. */
    public void reset() {
        steps.clear();
        stepCount = 0;
        zoom = 1f;
        panX = 0;
        panY = 0;
        refresh();
        if (callback != null) {
            callback.onEditStarted();
        }
    }

    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        invalidate();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
        invalidate();
    }

    public void setHideStatus(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    /**
     * Replays the edit on the full-resolution bitmap, off the main thread. Null when there is
     * nothing to save into.
     */
    public Single<Bitmap> saveBitmap(final Bitmap full) {
        if (full == null || full.isRecycled() || original == null) {
            return null;
        }
        final List<Object> snapshot = new ArrayList<>(steps.subList(0, stepCount));
        return Single.fromCallable(() -> apply(full, snapshot)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The steps replayed on the full-resolution bitmap (a mutable ARGB_8888 one is edited in place). */
    protected Bitmap apply(Bitmap full, List<Object> steps) {
        Bitmap out = full.isMutable() && full.getConfig() == Bitmap.Config.ARGB_8888 ? full : full.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        render(px, w, h, (float) w / bw, steps);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    public void destory() {
        steps.clear();
        stepCount = 0;
        if (original != null && !original.isRecycled()) {
            original.recycle();
        }
        if (current != null && !current.isRecycled()) {
            current.recycle();
        }
        original = null;
        current = null;
        callback = null;
        activity = null;
    }

    protected void updateMatrix() {
        if (bw == 0 || getWidth() == 0 || getHeight() == 0) {
            drawMatrix.reset();
        } else {
            float s = Math.min((float) getWidth() / bw, (float) getHeight() / bh) * zoom;
            drawMatrix.setScale(s, s);
            drawMatrix.postTranslate((getWidth() - bw * s) / 2f + panX, (getHeight() - bh * s) / 2f + panY);
        }
        drawMatrix.invert(inverse);
    }

    /** View point to photo point (screen-copy pixels). */
    protected float[] toImage(float x, float y) {
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p;
    }

    /** Length on the view to length on the screen copy. */
    protected float toImageLength(float length) {
        return inverse.mapRadius(length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = showOriginal ? original : current;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(shown, drawMatrix, bitmapPaint);
        if (!hidden && !showOriginal) {
            canvas.save();
            canvas.concat(drawMatrix);
            drawOverlay(canvas);
            canvas.restore();
        }
    }

    /** Draws marks over the photo, in photo coordinates. */
    protected void drawOverlay(Canvas canvas) {
    }

    /** Pans with one finger and zooms with two, for move mode. */
    protected boolean panZoom(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    if (lastSpan > 0) {
                        zoom = Math.max(1f, Math.min(4f, zoom * span / lastSpan));
                    }
                    lastSpan = span;
                } else {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
        }
        return true;
    }

    private static float span(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
