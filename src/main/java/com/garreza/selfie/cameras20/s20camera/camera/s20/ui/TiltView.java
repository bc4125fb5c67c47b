/*
 * Previews and applies a small turn and a keystone correction on one photo. Three progress values,
 * one per Mode, are kept side by side, and the int mode, compared against Mode ordinals, picks
 * which one setProgress writes. onDraw fits the bitmap into the view and draws it through
 * buildMatrix. saveBitmap runs the static apply with that same matrix on the full photo, so the
 * preview and the result share one geometry.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Straighten (a small turn, zoomed to fill the frame) and horizontal / vertical keystone
 * correction. Each mode keeps its own value; progress runs from -100 to 100.
 */
public class TiltView extends View {

    public enum Mode {
        STRAIGHTEN, HORIZONTAL, VERTICAL
    }

    /**
     * Degrees of turn at progress 100.
     */
    private static final float MAX_ANGLE = 45f;
    /**
     * Fraction of the side that the far edge shrinks at progress 100.
     */
    private static final float MAX_KEYSTONE = 0.3f;

    private Bitmap bitmap;
    private int[] imageSize;
    private ProgressBar progressBar;
    private int mode = Mode.STRAIGHTEN.ordinal();
    private int straightenProgress;
    private int horizontalProgress;
    private int verticalProgress;
    private boolean showOriginal;
    private boolean hidden;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public TiltView(Context context) {
        super(context);
    }

    public TiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int[] imageSize, ProgressBar progressBar, int mode) {
        this.bitmap = bitmap;
        this.imageSize = imageSize;
        this.progressBar = progressBar;
        this.mode = mode;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        invalidate();
    }

    public void setMode(int mode) {
        // This only switches which value setProgress writes; nothing is redrawn until the next
        // change.
        this.mode = mode;
    }

    /**
     * Sets the value of the current mode.
     */
    public void setProgress(int progress) {
        if (mode == Mode.HORIZONTAL.ordinal()) {
            horizontalProgress = progress;
        } else if (mode == Mode.VERTICAL.ordinal()) {
            verticalProgress = progress;
        } else {
            // Any mode other than the horizontal and vertical ordinals lands on straighten.
            straightenProgress = progress;
        }
        invalidate();
    }

    public int getStraightenProgress() {
        return straightenProgress;
    }

    public int getHorizontalProgress() {
        return horizontalProgress;
    }

    public int getVerticalProgress() {
        return verticalProgress;
    }

    public void setHideStatus(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    public void showOriginalBitmap(boolean show) {
        this.showOriginal = show;
        invalidate();
    }

    /**
     * Applies the three values to the full-size bitmap in the background.
     */
    public Single<Bitmap> saveBitmap(final Bitmap source) {
        if (source == null || source.isRecycled()) {
            // Callers must handle null here, since no Single is returned.
            return null;
        }
        // The values are copied at call time, so moving the slider after the call does not change
        // the saved photo.
        final int s = straightenProgress;
        final int h = horizontalProgress;
        final int v = verticalProgress;
        return Single.fromCallable(() -> apply(source, s, h, v))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Draws the source through the tilt matrix into a bitmap of the same size.
     */
    public static Bitmap apply(Bitmap source, int straighten, int horizontal, int vertical) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Black fills any corner that the turned or tilted photo no longer covers.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(source, buildMatrix(w, h, straighten, horizontal, vertical), new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    /**
     * Maps image coordinates to the corrected image of the same size.
     */
    public static Matrix buildMatrix(int w, int h, int straighten, int horizontal, int vertical) {
        Matrix matrix = new Matrix();
        if (horizontal != 0 || vertical != 0) {
            // The edge inset at full strength is 30% of half the side, so horizontal = 100 on h =
            // 1000 gives kh = 150.
            float kh = MAX_KEYSTONE * Math.abs(horizontal) / 100f * h / 2f;
            float kv = MAX_KEYSTONE * Math.abs(vertical) / 100f * w / 2f;
            float[] src = {0, 0, w, 0, w, h, 0, h};
            // Horizontal: one side (left for negative, right for positive) is drawn shorter.
            // Vertical: the top (negative) or bottom (positive) is drawn narrower.
            float lt = horizontal < 0 ? kh : 0;
            float rt = horizontal > 0 ? kh : 0;
            float tp = vertical < 0 ? kv : 0;
            float bt = vertical > 0 ? kv : 0;
            // The corners go top-left, top-right, bottom-right, bottom-left; with rt = 150 the
            // right edge runs from 150 to 850, 700 rows against the left edge's 1000.
            float[] dst = {tp, lt, w - tp, rt, w - bt, h - rt, bt, h - lt};
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            // Zoom so the shrunken shape still covers the frame.
            float zoom = 1f / (1f - 2f * Math.max(Math.max(lt, rt) / h, Math.max(tp, bt) / w));
            // With that 150 inset on h = 1000 the zoom is 1 / (1 - 0.3) ≈ 1.43 about the centre;
            // when both keystones are set, the larger relative inset decides.
            matrix.postScale(zoom, zoom, w / 2f, h / 2f);
        }
        if (straighten != 0) {
            float angle = MAX_ANGLE * straighten / 100f;
            double rad = Math.toRadians(Math.abs(angle));
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            // The scale is the rotated frame's bounding box over the frame, taking whichever side
            // needs more. straighten = 20 gives 9°, and on a 1000 × 1000 photo that is (988 + 156)
            // / 1000 ≈ 1.14. Using the absolute angle makes both directions zoom alike.
            float scale = Math.max((w * cos + h * sin) / w, (w * sin + h * cos) / h);
            // The rotation and its zoom are posted after the keystone, so the turn acts on the
            // corrected image.
            matrix.postRotate(angle, w / 2f, h / 2f);
            matrix.postScale(scale, scale, w / 2f, h / 2f);
        }
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || hidden) {
            return;
        }
        int vw = getWidth();
        int vh = getHeight();
        float iw = imageSize != null && imageSize[0] > 0 ? imageSize[0] : vw;
        float ih = imageSize != null && imageSize[1] > 0 ? imageSize[1] : vh;
        // Caps the size at both the view and imageSize before fitting, so the bitmap is never
        // drawn larger than either.
        float scale = Math.min(Math.min(iw, vw) / bitmap.getWidth(), Math.min(ih, vh) / bitmap.getHeight());
        float dw = bitmap.getWidth() * scale;
        float dh = bitmap.getHeight() * scale;
        canvas.save();
        canvas.translate((vw - dw) / 2f, (vh - dh) / 2f);
        // Clipping to the drawn rectangle keeps the zoomed corners from spilling outside the
        // photo's frame.
        canvas.clipRect(0, 0, dw, dh);
        // Scaling before the concat lets buildMatrix work in bitmap pixels, as it does in apply.
        canvas.scale(scale, scale);
        // The compare toggle draws the untouched bitmap in the same frame.
        if (!showOriginal) {
            canvas.concat(buildMatrix(bitmap.getWidth(), bitmap.getHeight(), straightenProgress, horizontalProgress, verticalProgress));
        }
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }
}
