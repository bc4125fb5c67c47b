// Stand-in for the maker's base library (not available): the press-to-shrink effect shared by the Scale* views.
package com.jpbrothers.base.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * While a clickable, enabled view is pressed it eases to the target scale (0.9 unless set); on
 * release or cancel it eases back to the default scale (1.0 unless set).
 */
final class PressScaler {

    private static final long DURATION = 100L;

    float defaultScale = 1.0f;
    float targetScale = 0.9f;

    void onTouch(View view, MotionEvent event) {
        if (!view.isEnabled() || !(view.isClickable() || view.isLongClickable())) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate(view, targetScale);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate(view, defaultScale);
                break;
            default:
                break;
        }
    }

    private static void animate(View view, float scale) {
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
    }
}
