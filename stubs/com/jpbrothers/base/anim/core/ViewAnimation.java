// Stand-in for the maker's base library (not available): fluent helper that plays a view animation.
package com.jpbrothers.base.anim.core;

import android.animation.Animator;
import android.view.View;

/**
 * ViewAnimation.with(FadeIn).duration(150).withListener(l).playOn(view): builds the animator for
 * the view and starts it, reporting to the listener.
 */
public final class ViewAnimation {

    private final BaseViewAnimator animator;
    private long duration = 1000L;
    private Animator.AnimatorListener listener;

    private ViewAnimation(BaseViewAnimator animator) {
        this.animator = animator;
    }

    public static ViewAnimation with(AnimationTechnique technique) {
        return new ViewAnimation(technique.getAnimator());
    }

    public static ViewAnimation withAnimator(BaseViewAnimator animator) {
        return new ViewAnimation(animator);
    }

    public ViewAnimation duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimation withListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the animation on target and returns the running animator. */
    public Animator playOn(View target) {
        Animator running = animator.createAnimator(target);
        running.setDuration(duration);
        if (listener != null) {
            running.addListener(listener);
        }
        running.start();
        return running;
    }
}
