// Stand-in for the maker's list library (not available): base class of header items.
package com.jpbrothers.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A header is not part of the data set (hidden) and cannot be selected; the adapter inserts it
 * when headers are displayed.
 */
public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH>
        implements IHeader<VH> {

    public AbstractHeaderItem() {
        setHidden(true);
        setSelectable(false);
    }
}
