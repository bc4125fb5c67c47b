/*
 * Draws a border and an evenly spaced grid over the area the image fills when fitted into the
 * view. When the image size is unknown, the grid covers the whole view. The setters change the
 * line count, image size or stroke width and redraw.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid drawn over the image area: (guidelines - 1) lines each way, e.g. 3 gives the rule of
 * thirds.
 */
public class GuideOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int guidelines = 3;
    private int imageWidth;
    private int imageHeight;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAlpha(170);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
    }

    public void setGuidelines(int guidelines) {
        // At least 1, which draws only the border; this also keeps the divisions in onDraw away
        // from zero.
        this.guidelines = Math.max(1, guidelines);
        invalidate();
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        invalidate();
    }

    public void setGuideLineWidth(int width) {
        paint.setStrokeWidth(Math.max(1, width));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float left = 0;
        float top = 0;
        // The grid covers the image fitted into the view, when the image size is known.
        if (imageWidth > 0 && imageHeight > 0 && w > 0 && h > 0) {
            // A 4000 x 3000 image in a 1080 x 1920 view gets scale 0.27, so the grid covers 1080 x
            // 810 with top at (1920 - 810) / 2 = 555.
            float scale = Math.min(w / imageWidth, h / imageHeight);
            float iw = imageWidth * scale;
            float ih = imageHeight * scale;
            left = (w - iw) / 2f;
            top = (h - ih) / 2f;
            w = iw;
            h = ih;
        }
        canvas.drawRect(left, top, left + w, top + h, paint);
        for (int i = 1; i < guidelines; i++) {
            // Line i sits i/guidelines of the way across, so 3 gives lines at one and two thirds.
            float x = left + w * i / guidelines;
            float y = top + h * i / guidelines;
            canvas.drawLine(x, top, x, top + h, paint);
            canvas.drawLine(left, y, left + w, y, paint);
        }
    }
}
