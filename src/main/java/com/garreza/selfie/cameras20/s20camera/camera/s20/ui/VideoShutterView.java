/*
 * Draws the round video shutter: a white ring with a red icon inside, the icon being two pause
 * bars in PAUSE mode and a dot otherwise. setMode runs a 200 ms animator whose value, from 0 to 1,
 * is stored in progress and grows the icon from 60% to full size, with a redraw on every frame.
 * setPressed scales the whole view while it is pressed, but only when touch animation is on.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The video shutter. NORMAL shows the record dot (a tap starts recording), PAUSE shows the pause
 * bars while recording (a tap pauses), RESUME shows the dot again while paused (a tap resumes).
 * A mode change morphs the icon; isAnimating is true while it runs.
 */
public class VideoShutterView extends View {
    public enum ModeVideoShutter {
        NORMAL, PAUSE, RESUME
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ModeVideoShutter mode = ModeVideoShutter.NORMAL;
    private ValueAnimator animator;
    /**
     * Starts at 1 so the icon is drawn full size before any mode change.
     */
    private float progress = 1f;
    private boolean touchAnimation = false;

    public VideoShutterView(Context context) {
        this(context, null);
    }

    public VideoShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        iconPaint.setColor(0xffff3b4a);
        // Clickable so the view gets the pressed state and click events.
        setClickable(true);
    }

    public ModeVideoShutter getMode() {
        return mode;
    }

    public void setMode(ModeVideoShutter mode) {
        // Setting the same mode again neither redraws nor restarts the animation.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        // Cancelling first keeps a previous animator from writing progress alongside the new one.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /** With touch animation on, the shutter shrinks slightly while pressed. */
    public void setTouchAnimation(boolean touchAnimation) {
        this.touchAnimation = touchAnimation;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (touchAnimation) {
            setScaleX(pressed ? 0.9f : 1f);
            setScaleY(pressed ? 0.9f : 1f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 100 by 100 view, r = 45 and the ring stroke is 4.5.
        float r = Math.min(cx, cy) * 0.9f;
        ringPaint.setStrokeWidth(r * 0.1f);
        canvas.drawCircle(cx, cy, r, ringPaint);
        // With r = 45 the icon radius grows from 18.9 at progress 0 to 31.5 at progress 1.
        float inner = r * 0.7f * (0.6f + 0.4f * progress);
        if (mode == ModeVideoShutter.PAUSE) {
            // At inner 31.5 each bar is about 11.0 wide, the bars sit about 15.8 apart, and both
            // are 37.8 tall.
            float barW = inner * 0.35f;
            float gap = inner * 0.25f;
            rect.set(cx - gap - barW, cy - inner * 0.6f, cx - gap, cy + inner * 0.6f);
            canvas.drawRect(rect, iconPaint);
            rect.set(cx + gap, cy - inner * 0.6f, cx + gap + barW, cy + inner * 0.6f);
            canvas.drawRect(rect, iconPaint);
        } else {
            canvas.drawCircle(cx, cy, inner, iconPaint);
        }
    }
}
