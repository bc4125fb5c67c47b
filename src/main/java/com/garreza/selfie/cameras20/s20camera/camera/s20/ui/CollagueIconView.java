package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;

/**
 * Ratio/collage icon. With a collage set it draws the collage's cells as a small outline icon
 * (instead of the image resource); a selected icon is drawn in the accent colour.
 */
public class CollagueIconView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private FaceData collage;
    private int iconSize;
    private int startMargin;
    private int endMargin;
    private boolean selected;
    private boolean shadow;

    public CollagueIconView(Context context) {
        this(context, null);
    }

    public CollagueIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setSelect(boolean selected) {
        this.selected = selected;
        setAlpha(selected ? 1f : 0.6f);
        invalidate();
    }

    public void enableShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
    }

    /**
     * @param iconSize size of the drawn icon in pixels (0 = fit the view)
     * @param startMargin extra left padding
     * @param endMargin extra right padding
     */
    public void setCollague(FaceData collage, int iconSize, int startMargin, int endMargin) {
        this.collage = collage;
        this.iconSize = iconSize;
        this.startMargin = startMargin;
        this.endMargin = endMargin;
        if (collage != null) {
            setImageDrawable(null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (collage == null || collage.rects == null) {
            return;
        }
        int w = getWidth() - startMargin - endMargin;
        int h = getHeight();
        float size = Math.min(iconSize > 0 ? iconSize : Math.min(w, h), Math.min(w, h)) * 0.6f;
        float left = startMargin + (w - size) / 2f;
        float top = (h - size) / 2f;
        paint.setStrokeWidth(Math.max(2f, size / 16f));
        if (shadow) {
            paint.setShadowLayer(2f, 0f, 1f, 0x80000000);
        } else {
            paint.clearShadowLayer();
        }
        paint.setColor(selected ? 0xffff5a78 : Color.WHITE);
        for (RectF r : collage.rects) {
            cell.set(left + r.left * size, top + r.top * size, left + r.right * size, top + r.bottom * size);
            canvas.drawRect(cell, paint);
        }
    }
}
