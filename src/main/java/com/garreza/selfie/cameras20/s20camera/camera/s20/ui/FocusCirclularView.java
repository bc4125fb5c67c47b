/*
 * Draws a white ring at the tapped point. Setting state 301 cancels any running animation and
 * shrinks the radius from 50 dp to 35 dp over 300 ms, redrawing each frame. Any other state sets
 * the radius to zero, so nothing is drawn.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus ring drawn where the preview was tapped. State 301 shows the ring at a point and shrinks
 * it in; state 300 clears it.
 */
public class FocusCirclularView extends View {
    public static final int STATE_RESET = 300;
    public static final int STATE_FOCUS = 301;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_RESET;
    private int focusX;
    private int focusY;
    private float radius;
    private ValueAnimator animator;

    public FocusCirclularView(Context context) {
        this(context, null);
    }

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    }

    public int getFocusState() {
        return state;
    }

    public void setFocusState(int state) {
        // Keeps the last point, so only the state changes.
        setFocusState(state, focusX, focusY);
    }

    public void setFocusState(int state, int x, int y) {
        this.state = state;
        this.focusX = x;
        this.focusY = y;
        // Cancelled first so an old animation cannot keep writing the radius after a reset or a
        // new tap.
        if (animator != null) {
            animator.cancel();
        }
        if (state == STATE_FOCUS) {
            float density = getResources().getDisplayMetrics().density;
            animator = ValueAnimator.ofFloat(50f * density, 35f * density);
            animator.setDuration(300);
            animator.addUpdateListener(a -> {
                radius = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            radius = 0f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At density 2 the ring settles at a 70-pixel radius.
        if (state == STATE_FOCUS && radius > 0f) {
            canvas.drawCircle(focusX, focusY, radius, paint);
        }
    }
}
