// Stand-in for the maker's base library (not available): the named view animations.
package com.jpbrothers.base.anim.core;

import com.jpbrothers.base.anim.animators.AlphaAnimator;

public enum AnimationTechnique {
    /** Alpha 0 to 1. */
    FadeIn,
    /** Current alpha to 0. */
    FadeOut;

    /** A new animator for this technique, which the caller may still adjust. */
    public BaseViewAnimator getAnimator() {
        switch (this) {
            case FadeIn:
                return new AlphaAnimator(0f, 1f);
            case FadeOut:
            default:
                return new AlphaAnimator(-1f, 0f);
        }
    }
}
