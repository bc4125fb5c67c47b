// Stand-in for the maker's base library (not available): ImageView that shrinks while pressed.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    private final PressScaler scaler = new PressScaler();

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The scale at rest. */
    public void setDefaultScale(float scale) {
        scaler.defaultScale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    /** The scale while pressed. */
    public void setTargetScale(float scale) {
        scaler.targetScale = scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
