// Stand-in for the maker's base library (not available): resource dimensions, dp conversion and margins.
package com.jpbrothers.base.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ScreenLayoutHelper {

    private static ScreenLayoutHelper instance;

    private final Context context;

    private ScreenLayoutHelper(Context context) {
        this.context = context;
    }

    public static synchronized ScreenLayoutHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenLayoutHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** A resource dimension in pixels. */
    public float getDimension(int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the margins (px) of each view whose layout params take margins. */
    public static void setMargins(int left, int top, int right, int bottom, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.setMargins(left, top, right, bottom);
                v.setLayoutParams(params);
            }
        }
    }
}
