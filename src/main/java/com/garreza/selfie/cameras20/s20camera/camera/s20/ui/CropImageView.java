/*
 * Fits a bitmap centred in the view and lets the user move and resize a crop window over it.
 * imageRect is where the bitmap sits and cropRect is the window, both in view pixels.
 * getCropWindow turns the window into image fractions; onSizeChanged uses them to keep the window
 * across resizes, and getCroppedImage uses them to cut a full-size source on a background thread.
 * ACTION_DOWN picks a handle and later moves drag it. With a fixed ratio or guidelines 3 the
 * window is kept at the ratio (1:1 for 3) when set, reset or resized.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows a bitmap fitted in the view with a crop window over it. The window is moved by dragging
 * inside it and resized by its corners and edges. Guidelines: 0 off, 1 while touching, 2 always,
 * 3 circle window (1:1, the result is cut to a circle).
 */
public class CropImageView extends View {

    /**
     * Handles are bit flags: a corner combines one horizontal and one vertical bit, such as LEFT
     * and TOP, while MOVE stands on its own.
     */
    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_MOVE = 1;
    private static final int HANDLE_LEFT = 2;
    private static final int HANDLE_TOP = 4;
    private static final int HANDLE_RIGHT = 8;
    private static final int HANDLE_BOTTOM = 16;

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Rect srcRect = new Rect();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int guidelines = 2;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;

    private int activeHandle = HANDLE_NONE;
    private float lastX;
    private float lastY;
    /**
     * Width of the grab band around each edge, and also the longest corner mark.
     */
    private final float touchSlop;
    /**
     * Smallest width or height a resize sets before clamping to the image, 40 dp.
     */
    private final float minSize;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        minSize = 40 * density;
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setColor(Color.argb(170, 255, 255, 255));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(density);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4 * density);
    }

    /**
     * The two flags (rotate by EXIF, keep previous window) are accepted for the caller's form;
     * the window is always reset to the whole image.
     */
    public void setImageBitmap(Bitmap bitmap, boolean rotateByExif, boolean keepWindow) {
        this.bitmap = bitmap;
        // The image rect must be computed first, since resetCropRect copies it.
        updateImageRect();
        resetCropRect();
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        // Switching to the circle mode makes the window 1:1 at once; switching away keeps the
        // window as it is.
        if (guidelines == 3) {
            applyAspect();
        }
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        this.fixedAspectRatio = fixed;
        if (fixed) {
            applyAspect();
        }
        invalidate();
    }

    public void setAspectRatio(int x, int y) {
        // Non-positive sides are ignored, so the ratio never divides by zero. The values are
        // stored even when no ratio is fixed and take effect once setFixedAspectRatio(true) is
        // called.
        if (x <= 0 || y <= 0) {
            return;
        }
        this.aspectX = x;
        this.aspectY = y;
        if (fixedAspectRatio) {
            applyAspect();
        }
        invalidate();
    }

    /**
     * The on-screen window as a fraction of the image, for tests and callers.
     */
    public RectF getCropWindow() {
        // Before layout or without a bitmap, the whole image is reported.
        if (imageRect.width() <= 0 || imageRect.height() <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        // Example: imageRect from x 100 to 500 and cropRect.left at 200 give a left fraction of
        // 0.25.
        return new RectF((cropRect.left - imageRect.left) / imageRect.width(),
                (cropRect.top - imageRect.top) / imageRect.height(),
                (cropRect.right - imageRect.left) / imageRect.width(),
                (cropRect.bottom - imageRect.top) / imageRect.height());
    }

    /**
     * Crops the given full-size source by the window shown over the preview. Null when there is no
     * source. Runs on a background thread and delivers on the main thread.
     */
    public Single<Bitmap> getCroppedImage(final Bitmap source) {
        // No source gives null itself, not a Single.
        if (source == null || source.isRecycled()) {
            return null;
        }
        // The window and mode are read on the calling thread, so touches after this call do not
        // change the result.
        final RectF window = getCropWindow();
        final boolean circle = guidelines == 3;
        return Single.fromCallable(() -> crop(source, window, circle))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Bitmap crop(Bitmap source, RectF window, boolean circle) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Fractions become source pixels, clamped so the crop lies inside the source and is at
        // least 1 pixel each way. Example: left 0.25 on a source 1000 pixels wide gives 250.
        int left = clamp(Math.round(window.left * w), 0, w - 1);
        int top = clamp(Math.round(window.top * h), 0, h - 1);
        int right = clamp(Math.round(window.right * w), left + 1, w);
        int bottom = clamp(Math.round(window.bottom * h), top + 1, h);
        Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
        if (!circle) {
            return cropped;
        }
        // The circle is cut by filling an opaque oval and drawing the crop over it with SRC_IN,
        // which keeps crop pixels only where the oval is; the corners stay transparent.
        Bitmap out = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, out.getWidth(), out.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        // createBitmap can return the source itself for a full-size crop, and the source belongs
        // to the caller, so only a separate copy is recycled.
        if (cropped != source) {
            cropped.recycle();
        }
        return out;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The window is read as fractions before imageRect changes, then mapped onto the new image
        // rect so it keeps its place on the image.
        RectF old = getCropWindow();
        boolean hadImage = imageRect.width() > 0;
        updateImageRect();
        if (hadImage) {
            cropRect.set(imageRect.left + old.left * imageRect.width(), imageRect.top + old.top * imageRect.height(),
                    imageRect.left + old.right * imageRect.width(), imageRect.top + old.bottom * imageRect.height());
        } else {
            resetCropRect();
        }
    }

    private void updateImageRect() {
        int vw = getWidth();
        int vh = getHeight();
        if (bitmap == null || bitmap.isRecycled() || vw <= 0 || vh <= 0) {
            imageRect.setEmpty();
            return;
        }
        // Fit-centre: the smaller of the two scales fits the whole bitmap. Example: view 1000x1000
        // and bitmap 2000x1000 give scale 0.5 and imageRect (0, 250, 1000, 750).
        float scale = Math.min((float) vw / bitmap.getWidth(), (float) vh / bitmap.getHeight());
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        imageRect.set((vw - iw) / 2f, (vh - ih) / 2f, (vw + iw) / 2f, (vh + ih) / 2f);
    }

    private void resetCropRect() {
        cropRect.set(imageRect);
        if (fixedAspectRatio || guidelines == 3) {
            applyAspect();
        }
    }

    /**
     * Largest window of the current ratio that fits the image, centred on the current window.
     */
    private void applyAspect() {
        if (imageRect.isEmpty()) {
            return;
        }
        // Starts from the full image width and drops to the full height when that is too tall.
        // Example: an image rect of 1000x500 at ratio 1 gives height 1000, capped to 500, so the
        // window is 500x500.
        float ratio = guidelines == 3 ? 1f : (float) aspectX / aspectY;
        float w = imageRect.width();
        float h = w / ratio;
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * ratio;
        }
        // An empty window, as on a reset, centres on the image.
        float cx = cropRect.isEmpty() ? imageRect.centerX() : cropRect.centerX();
        float cy = cropRect.isEmpty() ? imageRect.centerY() : cropRect.centerY();
        cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        keepInside();
    }

    private void keepInside() {
        float dx = 0;
        float dy = 0;
        // A window past one side is shifted back in; when it is wider than the image both checks
        // fire, the later one wins, and intersect then trims it to the image.
        if (cropRect.left < imageRect.left) dx = imageRect.left - cropRect.left;
        if (cropRect.right > imageRect.right) dx = imageRect.right - cropRect.right;
        if (cropRect.top < imageRect.top) dy = imageRect.top - cropRect.top;
        if (cropRect.bottom > imageRect.bottom) dy = imageRect.bottom - cropRect.bottom;
        cropRect.offset(dx, dy);
        cropRect.intersect(imageRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || imageRect.isEmpty()) {
            return;
        }
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, srcRect, imageRect, bitmapPaint);

        // Shade outside the window.
        canvas.save();
        // INVERSE_WINDING fills everything outside the window shape, and the clip keeps the shade
        // on the image area.
        Path hole = new Path();
        if (guidelines == 3) {
            hole.addOval(cropRect, Path.Direction.CW);
        } else {
            hole.addRect(cropRect, Path.Direction.CW);
        }
        hole.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.clipRect(imageRect);
        canvas.drawPath(hole, shadePaint);
        canvas.restore();

        // The circle mode draws the oval and also the square box around it.
        if (guidelines == 3) {
            canvas.drawOval(cropRect, borderPaint);
        }
        canvas.drawRect(cropRect, borderPaint);

        // Thirds grid: always in mode 2, and in mode 1 only while a handle is held.
        if (guidelines == 2 || (guidelines == 1 && activeHandle != HANDLE_NONE)) {
            float tw = cropRect.width() / 3f;
            float th = cropRect.height() / 3f;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(cropRect.left + tw * i, cropRect.top, cropRect.left + tw * i, cropRect.bottom, guidePaint);
                canvas.drawLine(cropRect.left, cropRect.top + th * i, cropRect.right, cropRect.top + th * i, guidePaint);
            }
        }

        // Corner marks are touchSlop long but at most a third of the shorter side, so marks from
        // two corners never meet on a small window.
        float c = Math.min(touchSlop, Math.min(cropRect.width(), cropRect.height()) / 3f);
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left + c, cropRect.top, cornerPaint);
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + c, cornerPaint);
        canvas.drawLine(cropRect.right, cropRect.top, cropRect.right - c, cropRect.top, cornerPaint);
        canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + c, cornerPaint);
        canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left + c, cropRect.bottom, cornerPaint);
        canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left, cropRect.bottom - c, cornerPaint);
        canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right - c, cropRect.bottom, cornerPaint);
        canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right, cropRect.bottom - c, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || imageRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeHandle = findHandle(x, y);
                lastX = x;
                lastY = y;
                // A hit asks the parents not to intercept, so a scrolling container does not take
                // over the drag.
                if (activeHandle != HANDLE_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                // Returning false when nothing was hit lets the rest of the gesture go elsewhere.
                return activeHandle != HANDLE_NONE;
            case MotionEvent.ACTION_MOVE:
                if (activeHandle == HANDLE_NONE) {
                    return false;
                }
                // Each move applies the change since the last event, not since ACTION_DOWN.
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = HANDLE_NONE;
                invalidate();
                return true;
        }
        return false;
    }

    private int findHandle(float x, float y) {
        int handle = HANDLE_NONE;
        boolean inY = y > cropRect.top - touchSlop && y < cropRect.bottom + touchSlop;
        boolean inX = x > cropRect.left - touchSlop && x < cropRect.right + touchSlop;
        // When the window is narrower than the bands, left wins over right and top over bottom. A
        // corner hit sets one bit from each pair.
        if (inY && Math.abs(x - cropRect.left) < touchSlop) handle |= HANDLE_LEFT;
        else if (inY && Math.abs(x - cropRect.right) < touchSlop) handle |= HANDLE_RIGHT;
        if (inX && Math.abs(y - cropRect.top) < touchSlop) handle |= HANDLE_TOP;
        else if (inX && Math.abs(y - cropRect.bottom) < touchSlop) handle |= HANDLE_BOTTOM;
        // A touch inside the window but on no edge band moves it; a touch outside every band hits
        // nothing.
        if (handle == HANDLE_NONE && cropRect.contains(x, y)) {
            handle = HANDLE_MOVE;
        }
        // A fixed ratio is resized by its corners only; an edge alone moves the window.
        if ((fixedAspectRatio || guidelines == 3) && handle != HANDLE_MOVE && handle != HANDLE_NONE
                && Integer.bitCount(handle) == 1) {
            handle = HANDLE_MOVE;
        }
        return handle;
    }

    private void drag(float dx, float dy) {
        if (activeHandle == HANDLE_MOVE) {
            cropRect.offset(dx, dy);
            keepInside();
            return;
        }
        RectF r = new RectF(cropRect);
        // Each dragged edge stops minSize short of the opposite edge, then all edges are clamped
        // to the image.
        if ((activeHandle & HANDLE_LEFT) != 0) r.left = Math.min(r.left + dx, r.right - minSize);
        if ((activeHandle & HANDLE_RIGHT) != 0) r.right = Math.max(r.right + dx, r.left + minSize);
        if ((activeHandle & HANDLE_TOP) != 0) r.top = Math.min(r.top + dy, r.bottom - minSize);
        if ((activeHandle & HANDLE_BOTTOM) != 0) r.bottom = Math.max(r.bottom + dy, r.top + minSize);
        if (r.left < imageRect.left) r.left = imageRect.left;
        if (r.top < imageRect.top) r.top = imageRect.top;
        if (r.right > imageRect.right) r.right = imageRect.right;
        if (r.bottom > imageRect.bottom) r.bottom = imageRect.bottom;
        if (fixedAspectRatio || guidelines == 3) {
            float ratio = guidelines == 3 ? 1f : (float) aspectX / aspectY;
            // The width leads; the height follows from the anchored side.
            float w = r.width();
            float h = w / ratio;
            // maxH is the room from the fixed edge to the image bound on the dragged side.
            // Example: ratio 1, width 300, top dragged, bottom at 600 and image top at 400 give
            // maxH 200, so the window becomes 200x200.
            float maxH = (activeHandle & HANDLE_TOP) != 0 ? r.bottom - imageRect.top : imageRect.bottom - r.top;
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
            // The dragged sides move to fit the new size; the opposite sides stay anchored.
            if ((activeHandle & HANDLE_LEFT) != 0) r.left = r.right - w; else r.right = r.left + w;
            if ((activeHandle & HANDLE_TOP) != 0) r.top = r.bottom - h; else r.bottom = r.top + h;
        }
        cropRect.set(r);
    }
}
