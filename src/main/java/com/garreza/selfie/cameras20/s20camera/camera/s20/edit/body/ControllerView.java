/*
 * Lays a texture over a scaled copy of the photo, lets the user fit it by touch, and then paints
 * the same fit onto a full-resolution bitmap. setup must run before setResource, because the mesh
 * and the fallback texture size are taken from the scaled photo. The 16-point mesh is kept in
 * scaled-photo pixels: updateMatrix maps it to the screen for drawing, and its inverse maps
 * touches back, so pick and drag work in photo pixels. A touch either pans the view (moving) or
 * picks on down, drags on move and reports a finished step to the callback on up.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty.EditCallback;

/**
 * Shows the photo with a texture (abs, chest, breast) laid over it. The texture is drawn through a
 * 4 x 4 mesh: in STRETCH mode a drag inside moves it and a drag at a corner scales it; in RESHAPE
 * mode a drag moves the nearest mesh point. Opacity and saturation come from the sliders.
 */
public class ControllerView extends View {

    public enum ControllerMode {STRETCH, RESHAPE}

    /**
     * GRID is the number of cells per side, so the mesh has 4 x 4 = 16 points (COUNT) and
     * drawBitmapMesh gets GRID columns and GRID rows.
     */
    private static final int GRID = 3;
    private static final int COUNT = (GRID + 1) * (GRID + 1);

    private Bitmap photo;
    private Bitmap texture;
    private EditCallback callback;
    private ControllerMode mode = ControllerMode.STRETCH;
    /**
     * Holds x and y for each point, row by row. Point (col, row) starts at index (row * 4 + col) *
     * 2, in scaled-photo pixels, so the corners are points 0, 3, 12 and 15.
     */
    private final float[] mesh = new float[COUNT * 2];
    private final Paint texturePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private int alpha = 255;
    private float saturation = 1f;
    /**
     * While set, touches pan the view instead of editing the mesh, and no handles are drawn.
     */
    private boolean moving;
    private boolean showOriginal;
    /**
     * Index of the mesh point being dragged, or -1. dragAll marks a drag of the whole mesh
     * instead.
     */
    private int selected = -1;
    private boolean dragAll;
    /**
     * The previous touch position, in screen pixels while moving and in photo pixels otherwise, so
     * each delta is in the same space as whatever it changes.
     */
    private float lastX;
    private float lastY;
    /**
     * A screen offset added after the fit-center placement.
     */
    private float panX;
    private float panY;

    public ControllerView(Context context) {
        this(context, null);
    }

    public ControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0xCCFFFFFF);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** The photo, shown at viewSize (null keeps its size). */
    public void setup(int[] viewSize, Bitmap bitmap, EditCallback callback) {
        // The callback is stored even when the bitmap is unusable; in that case photo keeps its
        // earlier value.
        this.callback = callback;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // A missing or non-positive size falls back to the bitmap's own width or height.
        int w = viewSize != null && viewSize[0] > 0 ? viewSize[0] : bitmap.getWidth();
        int h = viewSize != null && viewSize[1] > 0 ? viewSize[1] : bitmap.getHeight();
        photo = Bitmap.createScaledBitmap(bitmap, w, h, true);
        invalidate();
    }

    public ControllerMode switchMode() {
        mode = mode == ControllerMode.STRETCH ? ControllerMode.RESHAPE : ControllerMode.STRETCH;
        invalidate();
        return mode;
    }

    /** Lays the drawable over the middle of the photo; -1 removes the texture. */
    public void setResource(int drawableRes) {
        // Cleared first, so -1, or a call made before setup while photo is still null, leaves no
        // texture.
        texture = null;
        if (drawableRes != -1 && photo != null) {
            texture = BitmapFactory.decodeResource(getResources(), drawableRes);
            // decodeResource gives null for drawables that are not bitmaps. Those are rendered
            // into a square half the photo width, and at least 2 px.
            if (texture == null) {
                Drawable d = ContextCompat.getDrawable(getContext(), drawableRes);
                if (d != null) {
                    int size = Math.max(2, photo.getWidth() / 2);
                    texture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    d.setBounds(0, 0, size, size);
                    d.draw(new Canvas(texture));
                }
            }
        }
        // Any earlier reshaping is replaced by an even grid 40% of the photo width, centred, with
        // the texture's aspect kept. For a 1000 x 1500 photo and a 200 x 100 texture: tw 400, th
        // 200, left 300, top 650.
        if (texture != null) {
            float tw = photo.getWidth() * 0.4f;
            float th = tw * texture.getHeight() / texture.getWidth();
            float left = (photo.getWidth() - tw) / 2f;
            float top = (photo.getHeight() - th) / 2f;
            for (int y = 0; y <= GRID; y++) {
                for (int x = 0; x <= GRID; x++) {
                    int i = (y * (GRID + 1) + x) * 2;
                    mesh[i] = left + tw * x / GRID;
                    mesh[i + 1] = top + th * y / GRID;
                }
            }
        }
        invalidate();
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
        selected = -1;
        invalidate();
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }

    public void resetSelection() {
        selected = -1;
        dragAll = false;
        invalidate();
    }

    /** Opacity, 0..100. */
    public void setAbsAlpha(int progress) {
        // Integer math with clamping: 50 gives 12750 / 100 = 127.
        alpha = Math.max(0, Math.min(255, progress * 255 / 100));
        invalidate();
    }

    /** Saturation, 0..100 with 50 unchanged. */
    public void setAbsSatu(int progress) {
        // 0 gives grey, 50 gives 1 (unchanged) and 100 gives 2 (doubled).
        saturation = progress / 50f;
        invalidate();
    }

    /**
     * Builds a new saturation filter on every call. onDraw applies it to the shared texturePaint;
     * applyToBitmap applies it to a copy.
     */
    private void preparePaint(Paint paint) {
        paint.setAlpha(alpha);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /** Draws the texture on a copy of the full-resolution bitmap. */
    public Bitmap applyToBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // A mutable input is drawn on and returned as the same object; an immutable one is first
        // copied to ARGB_8888.
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (texture == null || photo == null) {
            return out;
        }
        // The width ratio scales both axes. A photo 1000 wide and an output 3000 wide multiply
        // every mesh coordinate by 3.
        float scale = (float) out.getWidth() / photo.getWidth();
        float[] scaled = new float[mesh.length];
        for (int i = 0; i < mesh.length; i++) {
            scaled[i] = mesh[i] * scale;
        }
        Paint paint = new Paint(texturePaint);
        preparePaint(paint);
        new Canvas(out).drawBitmapMesh(texture, GRID, GRID, scaled, 0, null, 0, paint);
        return out;
    }

    private void updateMatrix() {
        matrix.reset();
        if (photo != null && getWidth() > 0 && getHeight() > 0) {
            // Fit-center example: a 1080 x 1920 view and a 1000 x 1500 photo give s = min(1.08,
            // 1.28) = 1.08 and offsets 0 and (1920 - 1620) / 2 = 150, plus the pan.
            float s = Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - photo.getWidth() * s) / 2f + panX, (getHeight() - photo.getHeight() * s) / 2f + panY);
        }
        // Without a photo or a laid-out size, both matrices stay identity.
        matrix.invert(inverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(photo, matrix, photoPaint);
        // showOriginal shows the photo alone.
        if (showOriginal || texture == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        preparePaint(texturePaint);
        canvas.drawBitmapMesh(texture, GRID, GRID, mesh, 0, null, 0, texturePaint);
        if (!moving) {
            // Handles are drawn in photo space, so 8 dp is divided by the matrix scale to look 8
            // dp on screen. The 0.01 floor keeps the divisor above zero.
            float r = 8 * getResources().getDisplayMetrics().density / Math.max(0.01f, matrix.mapRadius(1f));
            for (int i = 0; i < COUNT; i++) {
                boolean corner = i == 0 || i == GRID || i == COUNT - 1 - GRID || i == COUNT - 1;
                // STRETCH shows only the four corner handles; RESHAPE shows all 16.
                if (mode == ControllerMode.RESHAPE || corner) {
                    canvas.drawCircle(mesh[i * 2], mesh[i * 2 + 1], i == selected ? r * 1.5f : r, handlePaint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With showOriginal on, the gesture is still consumed when a photo exists, but nothing
        // changes.
        if (photo == null || showOriginal) {
            return photo != null;
        }
        updateMatrix();
        float[] p = {event.getX(), event.getY()};
        // Panning uses raw screen deltas, because the pan is added after scaling.
        if (moving) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                panX += p[0] - lastX;
                panY += p[1] - lastY;
                invalidate();
            }
            lastX = p[0];
            lastY = p[1];
            return true;
        }
        if (texture == null) {
            return true;
        }
        // From here on the touch is in photo pixels, like the mesh.
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pick(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                drag(p[0] - lastX, p[1] - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture counts as one edit step, reported through onEditStarted, only if it
                // grabbed a handle or the whole mesh.
                if (selected >= 0 || dragAll) {
                    resetSelection();
                    if (callback != null) {
                        callback.onEditStarted();
                    }
                }
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    private void pick(float x, float y) {
        // Converts the 24 dp touch radius into photo pixels.
        float reach = inverse.mapRadius(24 * getResources().getDisplayMetrics().density);
        selected = -1;
        // The nearest eligible point strictly inside reach wins.
        float best = reach;
        for (int i = 0; i < COUNT; i++) {
            boolean corner = i == 0 || i == GRID || i == COUNT - 1 - GRID || i == COUNT - 1;
            if (mode == ControllerMode.STRETCH && !corner) {
                continue;
            }
            float d = (float) Math.hypot(x - mesh[i * 2], y - mesh[i * 2 + 1]);
            if (d < best) {
                best = d;
                selected = i;
            }
        }
        // A touch inside the bounding box of all 16 points that grabbed no handle moves the whole
        // mesh.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) {
            minX = Math.min(minX, mesh[i * 2]);
            maxX = Math.max(maxX, mesh[i * 2]);
            minY = Math.min(minY, mesh[i * 2 + 1]);
            maxY = Math.max(maxY, mesh[i * 2 + 1]);
        }
        dragAll = selected < 0 && x >= minX && x <= maxX && y >= minY && y <= maxY;
        invalidate();
    }

    private void drag(float dx, float dy) {
        if (dragAll) {
            for (int i = 0; i < COUNT; i++) {
                mesh[i * 2] += dx;
                mesh[i * 2 + 1] += dy;
            }
        } else if (selected >= 0 && mode == ControllerMode.RESHAPE) {
            mesh[selected * 2] += dx;
            mesh[selected * 2 + 1] += dy;
        } else if (selected >= 0) {
            // A corner scales the mesh about the opposite corner.
            int opposite = COUNT - 1 - selected;
            float ox = mesh[opposite * 2];
            float oy = mesh[opposite * 2 + 1];
            float cx = mesh[selected * 2];
            float cy = mesh[selected * 2 + 1];
            // The factor is the new distance from the opposite corner over the old one: ox 300, cx
            // 700, dx 40 gives (740 - 300) / 400 = 1.1. A side under 1 px keeps a factor of 1 to
            // avoid dividing by almost zero.
            float sx = Math.abs(cx - ox) < 1 ? 1 : (cx + dx - ox) / (cx - ox);
            float sy = Math.abs(cy - oy) < 1 ? 1 : (cy + dy - oy) / (cy - oy);
            // A factor of 0.05 or less would collapse the mesh or flip it past the opposite
            // corner, so that move is ignored. lastX still advances, so that part of the motion is
            // lost.
            if (sx <= 0.05f || sy <= 0.05f) {
                return;
            }
            // Every point, reshaped interior points included, is scaled about the opposite corner,
            // so the drawn shape is kept.
            for (int i = 0; i < COUNT; i++) {
                mesh[i * 2] = ox + (mesh[i * 2] - ox) * sx;
                mesh[i * 2 + 1] = oy + (mesh[i * 2 + 1] - oy) * sy;
            }
        }
        invalidate();
    }
}
