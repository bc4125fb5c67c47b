// Stand-in for the maker's list library (not available): base class of FlexibleAdapter items.
package com.jpbrothers.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Holds the item flags; subclasses give the layout, the holder and the binding.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    private boolean enabled = true;
    private boolean hidden = false;
    private boolean selectable = true;
    private boolean draggable = false;
    private boolean swipeable = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean isSwipeable() {
        return swipeable;
    }

    @Override
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads) {
    }

    @Override
    public void release() {
    }
}
