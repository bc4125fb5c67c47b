/*
 * Draws a zoom indicator: while the mode is ZOOM_ACTIVE, a centred frame that shrinks as the zoom
 * level rises, with the scale printed in its centre. Callers set the mode, level, maximum and
 * frame size; only setIsSquare requests a redraw, so the other values show at the next draw.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Zoom indicator. Mode 10 (ZOOM_ACTIVE) draws a frame whose size shrinks from maxRectSize as the
 * level rises, with the level as "x1.0"-style text; mode 11 (ZOOM_IDLE) draws nothing.
 */
public class ZoomView extends View {
    public static final int ZOOM_ACTIVE = 10;
    public static final int ZOOM_IDLE = 11;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts idle, so nothing is drawn until the mode is set active.
     */
    private int zoomMode = ZOOM_IDLE;
    private int zoomLevel = 0;
    private int maxZoom = 0;
    private int maxRectSize = 0;
    private boolean isSquare = false;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getZoomMode() {
        return zoomMode;
    }

    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMaxRectSize(int maxRectSize) {
        this.maxRectSize = maxRectSize;
    }

    public void setIsSquare(boolean isSquare) {
        this.isSquare = isSquare;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (zoomMode != ZOOM_ACTIVE) {
            return;
        }
        // Falls back to the smaller side of the view when no frame size was set.
        float full = maxRectSize > 0 ? maxRectSize : Math.min(getWidth(), getHeight());
        // Scale runs from 1 at level 0 to 4 at maxZoom, e.g. level 25 of 100 gives 1.75; a maxZoom
        // of 0 keeps it at 1.
        float scale = maxZoom > 0 ? 1f + (float) zoomLevel / maxZoom * 3f : 1f;
        // Half sizes: with full 600 and scale 1.75 the frame is about 342.9 wide, and about 457.1
        // tall in the 4:3 shape.
        float w = full / scale / 2f;
        float h = (isSquare ? full : full * 4f / 3f) / scale / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        rect.set(cx - w, cy - h, cx + w, cy + h);
        canvas.drawRect(rect, framePaint);
        // Uses the default locale with one decimal, so scale 1.75 shows as x1.8; the text baseline
        // sits at the centre.
        canvas.drawText(String.format("x%.1f", scale), cx, cy, textPaint);
    }
}
