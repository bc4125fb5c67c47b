/*
 * Lengthens part of a photo by stretching a horizontal band of rows whose edges come from two
 * screen handles. setData scales the given photo into original and clears the steps. initSpring
 * maps the band onto the rows of current and builds preview, a stretched copy. afterMove records
 * that stretch and makes preview the new current, while processSpring(false, ...) drops it.
 * refresh rebuilds current from original by replaying the kept steps, and saving replays them on
 * the full photo. current and preview are recycled when replaced; original and source never are
 * here.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

import java.util.List;

import io.reactivex.Single;

/**
 * Longer legs: stretches the horizontal band between the two handles vertically. The photo is
 * drawn fitted to the view; a stretch makes it taller. Each committed stretch is an undo step,
 * kept as fractions of the photo height so that it replays on the full-resolution photo. The
 * committed stretches are the base's current bitmap; undo and redo replay them (refresh).
 */
public class SpringImageView extends EditImageView {

    public interface OnTopPositionChangeListener {
        void onPositionChanged(int position);
    }

    private Bitmap source;
    private Bitmap preview;
    private float[] pending;
    private RelativeLayout topBar;
    private int halfHandle;
    private int imageScreenY;
    private float bandTop;
    private float bandBottom;
    private int lastTopPosition;
    private boolean bandShown;
    private int bandAlpha;
    private ValueAnimator fadeAnimator;
    private final Paint bandPaint = new Paint();
    private final RectF dst = new RectF();

    public SpringImageView(Context context) {
        this(context, null);
    }

    public SpringImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Bitmap bitmap, int halfHandle, int[] imageSize, int imageScreenY, int color, ProgressBar progressBar, EditCallback callback) {
        // A missing or recycled bitmap leaves the view as it was.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.source = bitmap;
        this.halfHandle = halfHandle;
        this.imageScreenY = imageScreenY;
        this.progressBar = progressBar;
        this.callback = callback;
        bandPaint.setColor(color);
        // A missing or non-positive imageSize entry falls back to the bitmap's own size.
        int w = imageSize != null && imageSize[0] > 0 ? imageSize[0] : bitmap.getWidth();
        int h = imageSize != null && imageSize[1] > 0 ? imageSize[1] : bitmap.getHeight();
        original = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // createScaledBitmap can return the same bitmap when no resizing is needed, so copying
        // keeps original a bitmap of its own rather than the caller's.
        if (original == bitmap) {
            original = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        current = original;
        preview = null;
        pending = null;
        steps.clear();
        stepCount = 0;
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        invalidate();
        if (callback != null) {
            // Reports the photo's fitted height in view pixels as the starting range.
            callback.onValueChanged(0, (int) drawnHeight(original));
        }
    }

    public void setTopBar(RelativeLayout topBar) {
        this.topBar = topBar;
    }

    /** Handle top margins (screen based) to the band, in view coordinates. */
    public void setPosition(int topY, int bottomY, int halfHandle) {
        this.halfHandle = halfHandle;
        // The margins mark the handle tops on screen; adding halfHandle gives the centre, and
        // subtracting imageScreenY moves it into view coordinates. So topY = 300, halfHandle = 20,
        // imageScreenY = 100 puts bandTop at 220.
        bandTop = topY + halfHandle - imageScreenY;
        bandBottom = bottomY + halfHandle - imageScreenY;
        invalidate();
    }

    /** Handle centres while a handle is dragged. */
    public void setMoving(boolean moving, int topY, int bottomY, boolean autoHide) {
        bandShown = moving;
        // These values are already handle centres, so no halfHandle is added.
        bandTop = topY - imageScreenY;
        bandBottom = bottomY - imageScreenY;
        invalidate();
    }

    private float scaleOf(Bitmap b) {
        // Before layout the view has no size, so scale 1 stands in rather than a zero scale.
        if (b == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        // Fit-inside scale: a 1080 × 1920 photo in a 1080 × 1500 view gives min(1, 0.78125) =
        // 0.78125.
        return Math.min((float) getWidth() / b.getWidth(), (float) getHeight() / b.getHeight());
    }

    private float drawnHeight(Bitmap b) {
        return b.getHeight() * scaleOf(b);
    }

    private float drawnTop(Bitmap b) {
        // The photo is centred vertically, so this is the empty space above the drawn photo.
        return (getHeight() - drawnHeight(b)) / 2f;
    }

    /**
     * Shows the band stretched by progress percent of its height. Throws IllegalStateException when
     * the band lies outside the photo.
     */
    public void initSpring(int progress) {
        if (current == null || current.isRecycled()) {
            throw new IllegalStateException("no image");
        }
        float s = scaleOf(current);
        float top = drawnTop(current);
        int h = current.getHeight();
        // Converts the band from view pixels to rows of current and clamps it to the photo; with s
        // = 0.5, top = 100, bandTop = 300 and bandBottom = 500, the rows run from 400 to 800.
        int t = Math.max(0, Math.round((bandTop - top) / s));
        int b = Math.min(h, Math.round((bandBottom - top) / s));
        if (b - t < 2) {
            throw new IllegalStateException("band outside the image");
        }
        // Progress is a percentage of the band height, so 25 on that 400-row band adds 100 rows.
        int extra = (b - t) * progress / 100;
        // Stored as fractions of the height so the same step can replay on a photo of another
        // resolution.
        pending = new float[]{(float) t / h, (float) b / h, (float) extra / h};
        if (preview != null && preview != current) {
            preview.recycle();
        }
        preview = stretch(current, pending);
        invalidate();
        if (callback != null) {
            float ns = scaleOf(preview);
            float baseTop = drawnTop(original);
            // Reports the band top and the new height at the preview's fitted scale, and how far
            // the taller preview's top sits above the unstretched photo's top.
            callback.onRangeChanged((int) (t * ns), (int) drawnHeight(preview), (int) (baseTop - drawnTop(preview)), 0);
        }
    }

    /** Commits the shown stretch as one step. */
    public void afterMove() {
        if (preview == null || pending == null) {
            return;
        }
        // refresh later replays steps from the list that pushStep fills.
        pushStep(pending);
        // original is the base every replay starts from, so only later bitmaps are recycled.
        if (current != original) {
            current.recycle();
        }
        current = preview;
        preview = null;
        pending = null;
        invalidate();
        if (callback != null) {
            callback.onEditStarted();
        }
    }

    /** apply commits the shown stretch; otherwise it is dropped. */
    public void processSpring(boolean apply, boolean keepBand) {
        if (apply) {
            afterMove();
            return;
        }
        if (preview != null) {
            preview.recycle();
        }
        preview = null;
        pending = null;
        // keepBand decides whether the band overlay stays visible after the preview is dropped.
        bandShown = keepBand;
        invalidate();
    }

    public void reset(OnTopPositionChangeListener listener) {
        processSpring(false, true);
        // A stored position of 0 counts as none and is not sent.
        if (listener != null && lastTopPosition != 0) {
            listener.onPositionChanged(lastTopPosition);
        }
    }

    public int getInitBitmapCoords() {
        return 0;
    }

    public void setLastTopPosition(int lastTopPosition) {
        this.lastTopPosition = lastTopPosition;
    }

    /** Drops the shown stretch and replays the steps up to stepCount (undo and redo). */
    @Override
    protected void refresh() {
        // The uncommitted preview is dropped first so it cannot outlive the bitmap it was built
        // from.
        processSpring(false, false);
        if (current != null && current != original) {
            current.recycle();
        }
        // Only the steps before stepCount are replayed; later ones stay in the list.
        current = replay(original, steps.subList(0, stepCount));
        invalidate();
    }

    private static Bitmap replay(Bitmap base, List<Object> list) {
        // An empty list returns base itself, and each intermediate bitmap other than base is
        // recycled once the next one exists.
        Bitmap out = base;
        for (Object step : list) {
            Bitmap next = stretch(out, (float[]) step);
            if (out != base) {
                out.recycle();
            }
            out = next;
        }
        return out;
    }

    /** Stretches rows [top, bottom) by extra rows; step holds the three as fractions of the height. */
    private static Bitmap stretch(Bitmap in, float[] step) {
        int w = in.getWidth();
        int h = in.getHeight();
        // Rounding the fractions back to rows lets a step recorded on the view-sized photo act on
        // the matching rows of a larger one.
        int t = Math.round(step[0] * h);
        int b = Math.round(step[1] * h);
        int extra = Math.round(step[2] * h);
        int nh = h + extra;
        int[] src = new int[w * h];
        in.getPixels(src, 0, w, 0, 0, w, h);
        int[] out = new int[w * nh];
        int band = b - t;
        for (int y = 0; y < nh; y++) {
            int sy;
            if (y < t) {
                sy = y;
            } else if (y < b + extra) {
                // Output rows inside the stretched band sample the band's rows spread evenly,
                // repeating some, and the long product avoids int overflow. With t = 400, b = 800
                // and extra = 100, row 650 reads 400 + 250 * 400 / 500 = 600, and row 900 is the
                // first below the band and reads 800.
                sy = t + (int) ((long) (y - t) * band / (band + extra));
            } else {
                sy = y - extra;
            }
            // The clamp keeps the source row index inside the photo.
            System.arraycopy(src, Math.min(h - 1, sy) * w, out, y * w, w);
        }
        return Bitmap.createBitmap(out, w, nh, Bitmap.Config.ARGB_8888);
    }

    public void startFadeInAnimation() {
        // Animates from the current alpha, so reversing midway does not jump; a target of 110 out
        // of 255 keeps the band translucent.
        fade(bandAlpha, 110);
    }

    public void startFadeOutAnimation() {
        fade(bandAlpha, 0);
    }

    private void fade(int from, int to) {
        // Cancelling first keeps two animators from writing bandAlpha at once.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        fadeAnimator = ValueAnimator.ofInt(from, to);
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(a -> {
            bandAlpha = (Integer) a.getAnimatedValue();
            invalidate();
        });
        fadeAnimator.start();
    }

    /** Replays the committed stretches on the photo given to setData, off the main thread. */
    public Single<Bitmap> saveBitmap() {
        // source is the bitmap given to setData, not the scaled original, so the result keeps its
        // resolution.
        return saveBitmap(source);
    }

    /** A stretch changes the height, so it is replayed bitmap by bitmap (apply), not per pixel. */
    @Override
    protected void render(int[] px, int w, int h, float scale, List<Object> steps) {
    }

    @Override
    protected Bitmap apply(Bitmap full, List<Object> steps) {
        Bitmap base = full.getConfig() == Bitmap.Config.ARGB_8888 ? full : full.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap out = replay(base, steps);
        // With no steps, replay returns its base; when that base is full itself, a mutable copy is
        // returned, so the result is never the caller's bitmap.
        return out == full ? full.copy(Bitmap.Config.ARGB_8888, true) : out;
    }

    @Override
    public void destory() {
        // The animator is stopped before the base cleanup so its updates stop invalidating the
        // view.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (preview != null && !preview.isRecycled()) {
            preview.recycle();
        }
        preview = null;
        super.destory();
    }

    /** Draws the photo fitted at its own height, in place of the base's drawing. */
    @Override
    protected void onDraw(Canvas canvas) {
        // The uncommitted preview takes precedence over current, and the compare toggle shows
        // original above both.
        Bitmap shown = showOriginal ? original : preview != null ? preview : current;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        float s = scaleOf(shown);
        float w = shown.getWidth() * s;
        float h = shown.getHeight() * s;
        dst.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        canvas.drawBitmap(shown, null, dst, bitmapPaint);
        // The band spans only the drawn photo's width, and it is skipped while comparing, when
        // hidden, when fully faded or when empty.
        if (!hidden && !showOriginal && bandShown && bandAlpha > 0 && bandBottom > bandTop) {
            bandPaint.setAlpha(bandAlpha);
            // The alpha is set on each draw, overriding the alpha of the colour passed to setData.
            canvas.drawRect(dst.left, bandTop, dst.right, bandBottom, bandPaint);
        }
    }
}
