// Stand-in for the maker's base library (not available): TextView button that shrinks while pressed.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScaleTextView extends TextView {

    private final PressScaler scaler = new PressScaler();

    public ScaleTextView(Context context) {
        super(context);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Enables the button; a disabled one is shown faded. */
    public void setButtonEnabled(boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
