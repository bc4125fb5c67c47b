/*
 * A plain ScrollView subclass that adds no behaviour; its three constructors forward to
 * ScrollView's, so it can be created in code or inflated from XML with attributes and a default
 * style.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll container of the home screen (R.id.main_scroll_view).
 */
public class HomeScrollView extends ScrollView {

    public HomeScrollView(Context context) {
        super(context);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
