/*
 * Turns the standard horizontal seek bar into a vertical one, with progress 0 at the bottom and
 * max at the top. Measuring and sizing hand the superclass swapped width and height, so it lays
 * out a horizontal track as long as the view is tall. Drawing rotates the canvas to stand that
 * track upright. Touches are mapped from Y to progress here, and reported to the listener kept in
 * this class.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SeekBar drawn and dragged vertically (bottom = 0, top = max).
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Null until a listener is set; every callback in onTouchEvent checks it first.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept here only: touches are tracked by onTouchEvent, which reports them as from the user.
        this.listener = l;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are swapped so the superclass measures a horizontal bar whose length comes from
        // the height spec; the next line swaps the result back, e.g. 300 wide by 40 tall becomes
        // 40 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so the superclass computes its track and thumb bounds along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Together these map the superclass's point (x, y) to (y, height - x), so the track start
        // (x = 0) lands at the bottom and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress and re-lays the thumb, which a rotated SeekBar does not do by itself.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Re-running the size logic with the current size makes the superclass place the thumb for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            // The down event falls through so the first touch also moves the thumb.
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Left and right paddings are used because the superclass applies them along its
                // horizontal axis, which is drawn vertically; the minimum of 1 avoids dividing by
                // zero.
                int height = Math.max(1, getHeight() - getPaddingLeft() - getPaddingRight());
                // With max 100, height 200 and no padding, a touch at y = 50 gives 100 - 25 = 75.
                int value = getMax() - (int) (getMax() * (event.getY() - getPaddingLeft()) / height);
                // Touches above or below the track are clamped, e.g. y = -20 gives 110, kept at
                // 100.
                setProgressAndThumb(Math.max(0, Math.min(getMax(), value)));
                if (listener != null) listener.onProgressChanged(this, getProgress(), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }
}
