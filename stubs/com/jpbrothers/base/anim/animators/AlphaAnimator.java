// Stand-in for the maker's base library (not available): fades a view from its current alpha to a target alpha.
package com.jpbrothers.base.anim.animators;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.jpbrothers.base.anim.core.BaseViewAnimator;

public class AlphaAnimator extends BaseViewAnimator {

    private final float startAlpha;
    private float targetAlpha;

    /** startAlpha below 0 means "from the view's current alpha". */
    public AlphaAnimator(float startAlpha, float targetAlpha) {
        this.startAlpha = startAlpha;
        this.targetAlpha = targetAlpha;
    }

    public void setTargetAlpha(float targetAlpha) {
        this.targetAlpha = targetAlpha;
    }

    @Override
    protected Animator createAnimator(View target) {
        float from = startAlpha >= 0f ? startAlpha : target.getAlpha();
        return ObjectAnimator.ofFloat(target, View.ALPHA, from, targetAlpha);
    }
}
