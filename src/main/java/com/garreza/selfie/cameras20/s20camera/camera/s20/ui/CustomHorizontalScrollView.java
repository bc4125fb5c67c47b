/*
 * Forwards each scroll-position change of a horizontal scroll view to one optional listener, and
 * lets a flag switch the horizontal fading edge on or off.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scroll changes to one listener.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnCustomScrollListener {
        void onCustomScroll(int l, int t, int oldl, int oldt);
    }

    private OnCustomScrollListener scrollListener;
    private boolean showArrow = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        // The fading edge follows the flag, so false removes the edge fade on both sides.
        setHorizontalFadingEdgeEnabled(showArrow);
    }

    public void setOnCustomScrollListener(OnCustomScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the scroll first, then the listener hears the new (l, t) and old
        // (oldl, oldt) positions; with no listener set, the change goes unreported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onCustomScroll(l, t, oldl, oldt);
        }
    }
}
