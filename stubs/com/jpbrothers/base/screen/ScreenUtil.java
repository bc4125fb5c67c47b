// Stand-in for the maker's base library (not available): dp conversion for the display.
package com.jpbrothers.base.screen;

import android.content.Context;

public final class ScreenUtil {

    private static ScreenUtil instance;

    private final float density;

    private ScreenUtil(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static synchronized ScreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUtil(context.getApplicationContext());
        }
        return instance;
    }

    /** dp in pixels. */
    public float dp(int dp) {
        return dp * density;
    }
}
