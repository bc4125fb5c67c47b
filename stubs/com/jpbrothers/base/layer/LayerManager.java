// Stand-in for the maker's base library (not available): keeps track of the selected layer (a movable view on the screen).
package com.jpbrothers.base.layer;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * One selected layer view at a time (chosen with select), held weakly. clearSelection unselects
 * it, so a capture shows no selection frame; refresh lays it out again after the screen size
 * changed.
 */
public final class LayerManager {

    private static LayerManager instance;

    private WeakReference<View> selected = new WeakReference<>(null);

    private LayerManager() {
    }

    public static synchronized LayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new LayerManager();
        }
        return instance;
    }

    public void select(View layer) {
        View old = selected.get();
        if (old != null && old != layer) {
            old.setSelected(false);
        }
        selected = new WeakReference<>(layer);
        if (layer != null) {
            layer.setSelected(true);
        }
    }

    public void clearSelection() {
        View layer = selected.get();
        if (layer != null) {
            layer.setSelected(false);
        }
        selected = new WeakReference<>(null);
    }

    public void refresh() {
        View layer = selected.get();
        if (layer != null) {
            layer.requestLayout();
            layer.invalidate();
        }
    }
}
