/*
 * Outlines each collage cell over the preview and dims every cell except the selected one. Cell
 * rects are fractions of the view size, inset so that neighbours keep the interval gap;
 * setCollague resets the selection to the first cell.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;

/**
 * Draws the cells of a collage over the preview. Cell rects are fractions of the view size; the
 * cell being shot (selPosition) is drawn clear and the others are dimmed.
 */
public class CollageView extends View {
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private FaceData collage;
    private int interval = 0;
    private int lineWidth = 0;
    /**
     * An index with no matching cell leaves every cell dimmed.
     */
    private int selPosition = 0;
    private boolean visible = true;

    public CollageView(Context context) {
        this(context, null);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /** Gap in pixels kept between neighbouring cells. */
    public void setINTERVAL(int interval) {
        this.interval = interval;
        invalidate();
    }

    public void setCollague(FaceData collage, int lineWidth) {
        this.collage = collage;
        this.lineWidth = lineWidth;
        this.selPosition = 0;
        invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidate();
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible || collage == null || collage.rects == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // Stroke width is lineWidth over 18, at least 1 pixel.
        linePaint.setStrokeWidth(Math.max(1, lineWidth / 18f));
        for (int i = 0; i < collage.rects.size(); i++) {
            RectF r = collage.rects.get(i);
            // Each side is pulled in by half the interval, so two cells sharing an edge end up
            // interval apart. Example: width 1000, interval 10 and a shared edge at 0.5 give a
            // right edge at 495 and the neighbour's left edge at 505.
            cell.set(r.left * w + interval / 2f, r.top * h + interval / 2f,
                    r.right * w - interval / 2f, r.bottom * h - interval / 2f);
            if (i != selPosition) {
                canvas.drawRect(cell, dimPaint);
            }
            // The outline is drawn after the dim fill so it stays on top of it.
            canvas.drawRect(cell, linePaint);
        }
    }
}
