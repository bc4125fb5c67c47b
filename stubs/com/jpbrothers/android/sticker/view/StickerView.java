// Stand-in for the maker's sticker library (not available): the layer that holds, moves and draws stickers.
package com.jpbrothers.android.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stickers over the picture. A tap selects the sticker under the finger (the top one first) and
 * brings it to the front; one finger moves it, two fingers scale and turn it, a tap on the
 * selected sticker's corner handle removes it, a tap on empty space clears the selection and is
 * passed on to the views below.
 */
public class StickerView extends View {

    public interface OnStickerListener {
        void onStickerSelected();

        void onStickerChanged();
    }

    private static class Sticker {
        final Bitmap bitmap;
        float centerX;
        float centerY;
        float scale;
        float angle;
        int alpha = 255;

        Sticker(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Matrix matrix() {
            Matrix m = new Matrix();
            m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            m.postScale(scale, scale);
            m.postRotate(angle);
            m.postTranslate(centerX, centerY);
            return m;
        }

        float[] toLocal(float x, float y) {
            Matrix inverse = new Matrix();
            matrix().invert(inverse);
            float[] p = {x, y};
            inverse.mapPoints(p);
            return p;
        }

        boolean contains(float x, float y) {
            float[] p = toLocal(x, y);
            return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
        }

        float[] corner() {
            float[] p = {0, 0};
            matrix().mapPoints(p);
            return p;
        }
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private Sticker selected;
    private boolean controlsVisible = true;
    private OnStickerListener listener;

    private float lastX;
    private float lastY;
    private float lastDistance;
    private float lastAngle;
    private boolean moved;
    private boolean deletePressed;

    public StickerView(Context context) {
        super(context);
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
    }

    public void setOnStickerListener(OnStickerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the sticker in the middle, a third of the view wide (of referenceWidth while the view
     * is not laid out), and selects it. A null bitmap adds nothing and gives false.
     */
    public boolean addSticker(Bitmap bitmap, int referenceWidth, int referenceHeight) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0) {
            return false;
        }
        int width = getWidth() > 0 ? getWidth() : referenceWidth;
        int height = getHeight() > 0 ? getHeight() : referenceHeight;
        Sticker sticker = new Sticker(bitmap);
        sticker.centerX = width / 2f;
        sticker.centerY = height / 2f;
        sticker.scale = width > 0 ? (width / 3f) / bitmap.getWidth() : 1f;
        stickers.add(sticker);
        select(sticker);
        if (listener != null) {
            listener.onStickerChanged();
        }
        return true;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public boolean hasSelection() {
        return selected != null;
    }

    /** Selects the most recently added sticker; false when there is none. */
    public boolean selectLast() {
        if (stickers.isEmpty()) {
            return false;
        }
        select(stickers.get(stickers.size() - 1));
        return true;
    }

    /** Opacity 0..255 of the selected sticker. */
    public void setAlphaImage(int alpha) {
        if (selected != null) {
            selected.alpha = Math.max(0, Math.min(255, alpha));
            invalidate();
        }
    }

    /** Opacity 0..255 of the selected sticker (255 with none selected). */
    public int getCurAlpha() {
        return selected != null ? selected.alpha : 255;
    }

    /** Hides the selection frame until the next touch. */
    public void hideControls() {
        controlsVisible = false;
        invalidate();
    }

    public void clearSelection() {
        selected = null;
        invalidate();
    }

    public void clear() {
        for (Sticker s : stickers) {
            if (!s.bitmap.isRecycled()) {
                s.bitmap.recycle();
            }
        }
        stickers.clear();
        selected = null;
        invalidate();
        if (listener != null) {
            listener.onStickerChanged();
        }
    }

    /**
     * Draws the stickers alone (no frame) onto canvas, scaled from this view's size (or the given
     * reference size while it has none) to the canvas size.
     */
    public void drawStickers(Canvas canvas, int referenceWidth, int referenceHeight) {
        int width = getWidth() > 0 ? getWidth() : referenceWidth;
        int height = getHeight() > 0 ? getHeight() : referenceHeight;
        canvas.save();
        if (width > 0 && height > 0) {
            canvas.scale((float) canvas.getWidth() / width, (float) canvas.getWidth() / width);
        }
        for (Sticker s : stickers) {
            drawSticker(canvas, s);
        }
        canvas.restore();
    }

    private void drawSticker(Canvas canvas, Sticker s) {
        if (s.bitmap.isRecycled()) {
            return;
        }
        paint.setAlpha(s.alpha);
        canvas.drawBitmap(s.bitmap, s.matrix(), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker s : stickers) {
            drawSticker(canvas, s);
        }
        if (selected != null && controlsVisible) {
            RectF frame = new RectF(0, 0, selected.bitmap.getWidth(), selected.bitmap.getHeight());
            canvas.save();
            canvas.concat(selected.matrix());
            float strokeScale = selected.scale > 0 ? selected.scale : 1f;
            framePaint.setStrokeWidth(2f / strokeScale);
            canvas.drawRect(frame, framePaint);
            canvas.restore();
            float[] corner = selected.corner();
            framePaint.setStrokeWidth(2f);
            canvas.drawCircle(corner[0], corner[1], handleRadius, framePaint);
        }
    }

    private void select(Sticker sticker) {
        selected = sticker;
        controlsVisible = true;
        stickers.remove(sticker);
        stickers.add(sticker);
        invalidate();
        if (listener != null) {
            listener.onStickerSelected();
        }
    }

    private Sticker findAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private boolean onDeleteHandle(float x, float y) {
        if (selected == null || !controlsVisible) {
            return false;
        }
        float[] corner = selected.corner();
        float dx = x - corner[0];
        float dy = y - corner[1];
        return dx * dx + dy * dy <= handleRadius * handleRadius * 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                deletePressed = onDeleteHandle(x, y);
                if (!deletePressed) {
                    Sticker hit = findAt(x, y);
                    if (hit == null) {
                        if (selected != null) {
                            clearSelection();
                        }
                        return false;
                    }
                    select(hit);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    lastDistance = distance(event);
                    lastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null || deletePressed) {
                    return true;
                }
                if (event.getPointerCount() >= 2) {
                    float d = distance(event);
                    float a = angle(event);
                    if (lastDistance > 0) {
                        selected.scale *= d / lastDistance;
                    }
                    selected.angle += a - lastAngle;
                    lastDistance = d;
                    lastAngle = a;
                } else {
                    selected.centerX += x - lastX;
                    selected.centerY += y - lastY;
                }
                lastX = x;
                lastY = y;
                moved = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                if (deletePressed && onDeleteHandle(x, y)) {
                    stickers.remove(selected);
                    selected = null;
                    invalidate();
                    if (listener != null) {
                        listener.onStickerChanged();
                    }
                } else if (moved && listener != null) {
                    listener.onStickerChanged();
                }
                deletePressed = false;
                return true;
            default:
                return true;
        }
    }

    private static float distance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
