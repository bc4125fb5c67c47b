// Stand-in for the maker's base library (not available): 0-100 seek bar that shows its value in a bubble over the thumb.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A StartPointSeekBar from 0 to 100. The value is drawn over the thumb (in the peek drawable
 * while dragging, when one is set) followed by the suffix; at 0 the zero text ("OFF") is drawn
 * instead. A magnetic bar snaps to 0 and 100 when dragged within 3 of them.
 * setBackgroundColor colours the track, not the view.
 */
public class NumberSeekbar extends StartPointSeekBar {

    private static final double MAGNET_RANGE = 3;

    private Drawable peekDrawable;
    private String zeroText;
    private String suffix = "";
    private boolean magnetic = false;

    public NumberSeekbar(Context context) {
        this(context, null);
    }

    public NumberSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minValue = 0;
        maxValue = 100;
        value = 0;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /** Size of the value text, in px. */
    public void setFontSize(float sizePx) {
        if (sizePx > 0) {
            textPaint.setTextSize(sizePx);
            invalidate();
        }
    }

    public void setPeekDrawable(Drawable drawable) {
        this.peekDrawable = drawable;
        invalidate();
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    public void setZero(String text) {
        this.zeroText = text;
        invalidate();
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix != null ? suffix : "";
        invalidate();
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    @Override
    public void setBackgroundColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    @Override
    protected double adjustDraggedValue(double v) {
        if (magnetic) {
            if (Math.abs(v - minValue) <= MAGNET_RANGE) {
                return minValue;
            }
            if (Math.abs(maxValue - v) <= MAGNET_RANGE) {
                return maxValue;
            }
        }
        return v;
    }

    /** The text shown for the current value. */
    protected String getValueText() {
        int progress = getProgress();
        if (progress == 0 && zeroText != null) {
            return zeroText;
        }
        return progress + suffix;
    }

    @Override
    protected void drawThumb(Canvas canvas, float x, float y) {
        super.drawThumb(canvas, x, y);
        String text = getValueText();
        float textHeight = textPaint.descent() - textPaint.ascent();
        if (isDragging() && peekDrawable != null) {
            int w = Math.round(Math.max(textPaint.measureText(text) + textHeight, textHeight * 2f));
            int h = Math.round(textHeight * 1.6f);
            int bottom = Math.round(y - textHeight);
            peekDrawable.setBounds(Math.round(x - w / 2f), bottom - h, Math.round(x + w / 2f), bottom);
            peekDrawable.draw(canvas);
            canvas.drawText(text, x, bottom - h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        } else {
            canvas.drawText(text, x, y - textHeight, textPaint);
        }
    }
}
