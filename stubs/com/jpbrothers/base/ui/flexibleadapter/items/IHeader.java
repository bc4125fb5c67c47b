// Stand-in for the maker's list library (not available): a section header item.
package com.jpbrothers.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A header that items point at through ISectionable; the adapter shows it above its first item
 * when headers are displayed.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
