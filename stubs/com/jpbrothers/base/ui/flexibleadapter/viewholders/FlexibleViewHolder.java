// Stand-in for the maker's list library (not available): view holder that reports clicks to the adapter.
package com.jpbrothers.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * Forwards a tap to the adapter's OnItemClickListener and a long press to its
 * OnItemLongClickListener, with the holder's adapter position.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
    protected final FlexibleAdapter mAdapter;
    private final boolean stickyHeader;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        this.stickyHeader = stickyHeader;
        if (adapter != null) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
    }

    /**
     * The view that holds the row content.
     */
    public View getContentView() {
        return itemView;
    }

    /**
     * The view in front of the row (the one that would slide on a swipe).
     */
    public View getFrontView() {
        return itemView;
    }

    public boolean isStickyHeader() {
        return stickyHeader;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION) return;
        if (mAdapter.mItemClickListener != null && mAdapter.isEnabled(position)) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        if (mAdapter == null || position == RecyclerView.NO_POSITION) return false;
        if (mAdapter.mItemLongClickListener != null && mAdapter.isEnabled(position)) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            return true;
        }
        return false;
    }
}
