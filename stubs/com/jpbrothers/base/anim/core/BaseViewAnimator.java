// Stand-in for the maker's base library (not available): one kind of view animation, built on demand for a target view.
package com.jpbrothers.base.anim.core;

import android.animation.Animator;
import android.view.View;

public abstract class BaseViewAnimator {

    /** The animator that plays this animation on target. */
    protected abstract Animator createAnimator(View target);
}
