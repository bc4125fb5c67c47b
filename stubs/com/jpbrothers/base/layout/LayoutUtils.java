// Stand-in for the maker's base library (not available): small layout-params helpers.
package com.jpbrothers.base.layout;

import android.view.View;
import android.view.ViewGroup;

public final class LayoutUtils {

    private LayoutUtils() {
    }

    /** Sets the height (px) of each view. */
    public static void setHeight(int height, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null && v.getLayoutParams() != null) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = height;
                v.setLayoutParams(params);
            }
        }
    }
}
