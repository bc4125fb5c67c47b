// Stand-in for the maker's base library (not available): seek bar whose range is drawn from a start point (0) outwards.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Values run from minValue to maxValue (-100 to 100 here); the coloured range is drawn from the
 * start point 0 to the thumb. Dragging reports onStartTrackingTouch, onProgressChanged for every
 * change and onStopTrackingTouch. setValue(v) moves the thumb silently; setValue(v, true) also
 * reports the change. A disabled bar ignores touches.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(StartPointSeekBar seekBar, double value);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    protected double minValue = -100;
    protected double maxValue = 100;
    protected double value = 0;

    protected final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnSeekBarChangeListener listener;
    private Drawable thumb;
    private String thumbString;
    private int lrPadding = 0;
    private boolean dragging = false;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.argb(119, 128, 128, 128));
        trackPaint.setStrokeWidth(2f * density);
        rangePaint.setColor(Color.rgb(30, 216, 197));
        rangePaint.setStrokeWidth(2f * density);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * density);
        lrPadding = Math.round(12f * density);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb without reporting a change. */
    public void setValue(double value) {
        setValue(value, false);
    }

    public void setValue(double value, boolean notify) {
        double clamped = Math.max(minValue, Math.min(maxValue, value));
        boolean changed = clamped != this.value;
        this.value = clamped;
        invalidate();
        if (notify && changed && listener != null) {
            listener.onProgressChanged(this, this.value);
        }
    }

    /** The value rounded to a whole number. */
    public int getProgress() {
        return (int) Math.round(value);
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    /** Text drawn in the middle of the thumb. */
    public void setThumbString(String text) {
        this.thumbString = text;
        invalidate();
    }

    /** Typeface, size (px) and colour of the text drawn on the bar. */
    public void setTextInfo(Typeface typeface, float sizePx, int color) {
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        if (sizePx > 0) {
            textPaint.setTextSize(sizePx);
        }
        textPaint.setColor(color);
        invalidate();
    }

    /** Space kept left and right of the track, in px. */
    public void setLRPadding(int padding) {
        this.lrPadding = padding;
        invalidate();
    }

    /** Colour of the part between the start point and the thumb. */
    public void setRangeColor(int color) {
        rangePaint.setColor(color);
        invalidate();
    }

    protected float trackLeft() {
        return getPaddingLeft() + lrPadding;
    }

    protected float trackRight() {
        return getWidth() - getPaddingRight() - lrPadding;
    }

    protected float trackY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    protected float valueToX(double v) {
        double fraction = (v - minValue) / (maxValue - minValue);
        return (float) (trackLeft() + fraction * (trackRight() - trackLeft()));
    }

    protected double xToValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return value;
        }
        double fraction = Math.max(0, Math.min(1, (x - trackLeft()) / width));
        return minValue + fraction * (maxValue - minValue);
    }

    /** The start point the range is drawn from: 0, or the nearer end when 0 is outside. */
    protected double startPoint() {
        return Math.max(minValue, Math.min(maxValue, 0));
    }

    /** A dragged value before it is applied; subclasses may snap it. */
    protected double adjustDraggedValue(double v) {
        return v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setValue(adjustDraggedValue(xToValue(event.getX())), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setValue(adjustDraggedValue(xToValue(event.getX())), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    protected boolean isDragging() {
        return dragging;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        canvas.drawLine(trackLeft(), y, trackRight(), y, trackPaint);
        float startX = valueToX(startPoint());
        float thumbX = valueToX(value);
        canvas.drawLine(Math.min(startX, thumbX), y, Math.max(startX, thumbX), y, rangePaint);
        drawThumb(canvas, thumbX, y);
    }

    protected void drawThumb(Canvas canvas, float x, float y) {
        if (thumb != null) {
            int w = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : Math.round(lrPadding * 2f);
            int h = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : w;
            thumb.setBounds(Math.round(x - w / 2f), Math.round(y - h / 2f), Math.round(x + w / 2f), Math.round(y + h / 2f));
            thumb.setState(getDrawableState());
            thumb.draw(canvas);
        } else {
            canvas.drawCircle(x, y, lrPadding * 0.75f, thumbPaint);
        }
        if (thumbString != null) {
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(thumbString, x, baseline, textPaint);
        }
    }
}
