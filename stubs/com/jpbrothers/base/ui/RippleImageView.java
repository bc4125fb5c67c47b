// Stand-in for the maker's base library (not available): ImageView toggle button with a ripple on click.
package com.jpbrothers.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Each click plays the ripple; the OnClickRippleListener is called when it ends and reads
 * isToggled(). A long press flips the toggled state.
 */
public class RippleImageView extends ImageView {

    private final RippleEffect ripple = new RippleEffect(this);
    private boolean toggled = false;

    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        ripple.setListener(listener);
        setLongClickable(true);
    }

    public boolean isToggled() {
        return toggled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ripple.onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        ripple.start();
        return handled;
    }

    @Override
    public boolean performLongClick() {
        toggled = !toggled;
        return super.performLongClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ripple.draw(canvas);
    }
}
