// Stand-in for the maker's base library (not available): the expanding-circle effect shared by the Ripple* views.
package com.jpbrothers.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circle grows from the touch point (the centre for a click without touch) until it covers the
 * view, fading out, in 250 ms; when it ends the OnClickRippleListener is called.
 */
final class RippleEffect {

    private static final long DURATION = 250L;

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnClickRippleListener listener;
    private float centerX = -1f;
    private float centerY = -1f;
    private float radius = 0f;
    private ValueAnimator animator;

    RippleEffect(View view) {
        this.view = view;
        paint.setColor(Color.argb(80, 255, 255, 255));
        view.setClickable(true);
    }

    void setColor(int color) {
        paint.setColor(color);
    }

    void setListener(OnClickRippleListener listener) {
        this.listener = listener;
    }

    void onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            centerX = event.getX();
            centerY = event.getY();
        }
    }

    void start() {
        float cx = centerX >= 0 ? centerX : view.getWidth() / 2f;
        float cy = centerY >= 0 ? centerY : view.getHeight() / 2f;
        centerX = cx;
        centerY = cy;
        float maxRadius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() - cy));
        if (animator != null) {
            animator.cancel();
        }
        final int baseAlpha = paint.getAlpha() > 0 ? paint.getAlpha() : 80;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            radius = maxRadius * fraction;
            paint.setAlpha((int) (baseAlpha * (1f - fraction)));
            view.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                radius = 0f;
                paint.setAlpha(baseAlpha);
                centerX = -1f;
                centerY = -1f;
                view.invalidate();
                if (!cancelled && listener != null) {
                    listener.onClickRipple(view);
                }
            }
        });
        animator.start();
    }

    void draw(Canvas canvas) {
        if (radius > 0f) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
