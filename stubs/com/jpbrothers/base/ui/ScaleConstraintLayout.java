// Stand-in for the maker's base library (not available): ConstraintLayout button that shrinks while pressed.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.constraint.ConstraintLayout;

public class ScaleConstraintLayout extends ConstraintLayout {

    private final PressScaler scaler = new PressScaler();

    public ScaleConstraintLayout(Context context) {
        super(context);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
