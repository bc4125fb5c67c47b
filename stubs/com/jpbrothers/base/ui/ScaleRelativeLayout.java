// Stand-in for the maker's base library (not available): RelativeLayout button that shrinks while pressed.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ScaleRelativeLayout extends RelativeLayout {

    private final PressScaler scaler = new PressScaler();

    public ScaleRelativeLayout(Context context) {
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
