// Stand-in for the maker's base library (not available): releases the drawables of a view tree.
package com.jpbrothers.base.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Detaches the image drawables (and their callbacks) of a view and all its children, so the
 * bitmaps behind them can be collected. Layout, children and backgrounds stay as they are, so a
 * view that is bound again later still works.
 */
public final class ViewRecycler {

    private ViewRecycler() {
    }

    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
        }
    }

    /** Recycles each view still referenced, then empties the list. */
    public static void recycle(List<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (WeakReference<View> ref : views) {
            if (ref != null) {
                recycle(ref.get());
            }
        }
        views.clear();
    }
}
