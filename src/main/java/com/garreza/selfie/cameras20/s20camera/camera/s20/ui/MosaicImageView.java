/*
 * Lets the finger paint a pixelated copy of the photo. setData builds the mosaic bitmap once and
 * sets it as the shader of the stroke paint, so any path drawn with that paint shows mosaic
 * blocks. Strokes are stored as paths in bitmap coordinates, mapped from touches through the
 * inverse of the draw matrix. Undo and redo move strokes between two lists. saveBitmap repeats the
 * drawing on a full-size copy in the background.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Paints pixelation with the finger. Each stroke (a path in image coordinates with its brush
 * width) is one undo step. In move mode, one finger pans and two fingers zoom.
 */
public class MosaicImageView extends View {

    public interface OnVisibleListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Size of one mosaic block as a fraction of the longer image side.
     */
    private static final float BLOCK_FRACTION = 1f / 40f;

    /**
     * Path in bitmap coordinates, with a width in bitmap pixels fixed when the finger went down.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;

        Stroke(float width) {
            this.width = width;
        }
    }

    private Bitmap bitmap;
    private Bitmap mosaicBitmap;
    /**
     * Size the photo is shown at; updateMatrix caps each side by the view side.
     */
    private int[] imageSize;
    private ProgressBar progressBar;
    private EditCallback callback;
    private OnVisibleListener visibleListener;

    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Undone strokes, the last one undone at the end; cleared when a new stroke ends.
     */
    private final ArrayList<Stroke> redoStrokes = new ArrayList<>();
    /**
     * Stroke under the finger; drawn, but not in strokes until the finger lifts.
     */
    private Stroke current;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * baseMatrix fits the bitmap into the view and userMatrix holds pan and zoom; drawMatrix is
     * base followed by user.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private ScaleGestureDetector scaleDetector;

    /**
     * Brush diameter in view pixels, also used for the preview circle.
     */
    private int bubbleSize = 40;
    private boolean showCircle;
    private boolean showOriginal;
    private boolean hidden;
    private boolean moving;
    private float lastX;
    private float lastY;

    public MosaicImageView(Context context) {
        this(context, null);
    }

    public MosaicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(3);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms around the focus point between the fingers, so that point stays put on
                // screen.
                userMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void setData(Bitmap bitmap, int[] imageSize, ProgressBar progressBar, EditCallback callback, OnVisibleListener listener) {
        this.bitmap = bitmap;
        this.imageSize = imageSize;
        this.progressBar = progressBar;
        this.callback = callback;
        this.visibleListener = listener;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Built at the bitmap's own size, so under the draw matrix the shader lines up one to one
        // with the photo.
        mosaicBitmap = pixelate(bitmap);
        strokePaint.setShader(new BitmapShader(mosaicBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        post(() -> {
            if (this.callback != null) {
                // Sent after this frame as range 100 and value bubbleSize - 10, so the default 40
                // shows as 30.
                this.callback.onValueChanged(100, bubbleSize - 10);
            }
        });
        invalidate();
    }

    /**
     * Shrinks the bitmap to one pixel per block and scales it back up without filtering.
     */
    private static Bitmap pixelate(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Blocks are 1/40 of the longer side, at least 2: a 1200 x 900 bitmap gets 30-pixel
        // blocks, so the small copy is 40 x 30.
        int block = Math.max(2, (int) (Math.max(w, h) * BLOCK_FRACTION));
        // Unfiltered upscaling copies each small pixel into a whole block; Math.max(1, ...) keeps
        // tiny bitmaps from a zero size.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, w / block), Math.max(1, h / block), false);
        Bitmap big = Bitmap.createScaledBitmap(small, w, h, false);
        // The small copy is freed unless createScaledBitmap returned the same object.
        if (small != big && small != source) {
            small.recycle();
        }
        return big;
    }

    /**
     * Also drops pan and zoom, but keeps the mosaic and the brush size.
     */
    public void reset() {
        strokes.clear();
        redoStrokes.clear();
        current = null;
        userMatrix.reset();
        invalidate();
    }

    public void setHideStatus(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    public void setMoving(boolean moving) {
        // No redraw, because the flag only changes how the next touches are handled.
        this.moving = moving;
    }

    public boolean isUndo() {
        return !strokes.isEmpty();
    }

    public boolean isRedo() {
        return !redoStrokes.isEmpty();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Undo and redo only move strokes between the lists; onDraw redraws them.
            redoStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!redoStrokes.isEmpty()) {
            strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
            invalidate();
        }
    }

    public void showOriginalBitmap(boolean show) {
        this.showOriginal = show;
        invalidate();
    }

    public void setBubbleSize(int size) {
        this.bubbleSize = size;
        invalidate();
    }

    public void showCircle(boolean show) {
        this.showCircle = show;
        invalidate();
    }

    public void destory() {
        // Recycled only when it is a separate object; the photo itself is not recycled here.
        if (mosaicBitmap != null && mosaicBitmap != bitmap && !mosaicBitmap.isRecycled()) {
            mosaicBitmap.recycle();
        }
        mosaicBitmap = null;
        strokePaint.setShader(null);
        strokes.clear();
        redoStrokes.clear();
    }

    /**
     * Replays the strokes on the full-size bitmap in the background.
     */
    public Single<Bitmap> saveBitmap(final Bitmap source) {
        if (source == null || source.isRecycled() || bitmap == null) {
            return null;
        }
        // A copy of the list, so strokes added later are not saved; finished strokes' paths are
        // never changed after they end.
        final ArrayList<Stroke> list = new ArrayList<>(strokes);
        // A 4000-pixel-wide photo saved from a 1000-pixel preview gives a factor of 4.
        final float factor = (float) source.getWidth() / bitmap.getWidth();
        return Single.fromCallable(() -> apply(source, list, factor))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Bitmap apply(Bitmap source, ArrayList<Stroke> list, float factor) {
        // Always a new mutable copy, so the source is left unchanged; with no strokes, the copy is
        // returned as it is.
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        if (list.isEmpty()) {
            return out;
        }
        // Rebuilt from the full-size photo, so its blocks are 1/40 of the full longer side.
        Bitmap mosaic = pixelate(source);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        BitmapShader shader = new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The canvas is scaled to preview coordinates, so the shader is scaled back to map the
        // full-size mosaic one to one.
        Matrix local = new Matrix();
        local.setScale(1f / factor, 1f / factor);
        shader.setLocalMatrix(local);
        paint.setShader(shader);
        Canvas canvas = new Canvas(out);
        // With factor 4, a 40-pixel stroke at (100, 50) lands 160 pixels wide at (400, 200) on the
        // full image.
        canvas.scale(factor, factor);
        for (Stroke s : list) {
            paint.setStrokeWidth(s.width);
            canvas.drawPath(s.path, paint);
        }
        // Only the temporary mosaic is freed; out goes to the subscriber.
        mosaic.recycle();
        return out;
    }

    private void updateMatrix() {
        baseMatrix.reset();
        if (bitmap == null || bitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float vw = getWidth();
        float vh = getHeight();
        // Without imageSize the whole view is used. The scale fits the bitmap inside that box, and
        // the result is centred in the view.
        float iw = imageSize != null && imageSize[0] > 0 ? Math.min(imageSize[0], vw) : vw;
        float ih = imageSize != null && imageSize[1] > 0 ? Math.min(imageSize[1], vh) : vh;
        float scale = Math.min(iw / bitmap.getWidth(), ih / bitmap.getHeight());
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((vw - bitmap.getWidth() * scale) / 2f, (vh - bitmap.getHeight() * scale) / 2f);
        drawMatrix.set(baseMatrix);
        // The user pan and zoom apply after the fit, in view coordinates.
        drawMatrix.postConcat(userMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        // Only uniform scales and translations are applied, so the x scale is the overall scale;
        // zero falls back to 1 so the brush width is not divided by zero.
        return values[Matrix.MSCALE_X] == 0 ? 1f : values[Matrix.MSCALE_X];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || hidden) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(drawMatrix);
        // Photo and strokes share bitmap coordinates under drawMatrix, so they line up at any
        // zoom.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        if (!showOriginal && mosaicBitmap != null) {
            for (Stroke s : strokes) {
                strokePaint.setStrokeWidth(s.width);
                canvas.drawPath(s.path, strokePaint);
            }
            if (current != null) {
                strokePaint.setStrokeWidth(current.width);
                canvas.drawPath(current.path, strokePaint);
            }
        }
        canvas.restore();
        if (showCircle) {
            // Drawn after restore, in view pixels at the view centre, so it shows the brush at
            // screen size whatever the zoom.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, bubbleSize / 2f, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass on while nothing is loaded, the view is hidden or the
        // original is shown.
        if (bitmap == null || hidden || showOriginal) {
            return false;
        }
        updateMatrix();
        if (moving) {
            // The scale detector sees every event in move mode; one-finger pans are skipped while
            // it is scaling.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                        userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        invalidate();
                    }
                    // The last point updates even during a pinch, so the pan resumes without a
                    // jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When a finger lifts, the last point moves to the other finger: index 1 if
                    // finger 0 lifted, else 0.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                    break;
            }
            return true;
        }
        drawMatrix.invert(inverse);
        float[] pt = {event.getX(), event.getY()};
        inverse.mapPoints(pt);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dividing by the scale keeps the stroke as wide on screen as the bubble: a
                // 40-pixel bubble at scale 2 gives 20 bitmap pixels.
                current = new Stroke(bubbleSize / currentScale());
                current.path.moveTo(pt[0], pt[1]);
                // A dot needs a tiny segment to be drawn with round caps.
                current.path.lineTo(pt[0] + 0.1f, pt[1]);
                if (visibleListener != null) {
                    // The listener hears false while a stroke is drawn and true when it ends.
                    visibleListener.onVisibilityChanged(false);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(pt[0], pt[1]);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.path.lineTo(pt[0], pt[1]);
                    strokes.add(current);
                    // A finished stroke ends the redo history.
                    redoStrokes.clear();
                    current = null;
                }
                if (visibleListener != null) {
                    visibleListener.onVisibilityChanged(true);
                }
                invalidate();
                if (callback != null) {
                    // Fires on every finger up or cancel in draw mode, even when no stroke was
                    // under way.
                    callback.onEditStarted();
                }
                return true;
        }
        // Other actions, such as a second finger going down, are not handled while drawing.
        return false;
    }
}
