// Stand-in for the maker's list library (not available): RecyclerView adapter with headers, selection and endless scroll.
package com.jpbrothers.base.ui.flexibleadapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jpbrothers.base.ui.flexibleadapter.items.IFlexible;
import com.jpbrothers.base.ui.flexibleadapter.items.IHeader;
import com.jpbrothers.base.ui.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Shows a list of IFlexible items. Each item's layout resource is its view type, and the first item
 * of a type builds the holders for that type. With headers displayed, the header an ISectionable
 * item points at is shown once, above the first item of its section.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keeps the caller's items in mDataSet and rebuilds mItems, the shown rows, from it after each
     * change, putting each header once above the first item of its section unless the header is
     * itself in the data set; rows and data entries are matched by identity. Selection is a sorted
     * set of row positions, shifted on insert and cleared on removal or replacement. Binding a row
     * within the threshold of the end posts one load-more call per list size, adding the progress
     * item first, and onLoadMoreComplete removes it and appends the new rows.
     */
    private static final String KEY_SELECTION = "FlexibleAdapter.selection";

    /**
     * The data set as given by the caller (no headers added).
     */
    private final List<T> mDataSet = new ArrayList<>();
    /**
     * The rows on screen: the data set plus the displayed headers.
     */
    private final List<T> mItems = new ArrayList<>();
    private final Map<Integer, T> mTypeInstances = new HashMap<>();
    private final Set<Integer> mSelectedPositions = new TreeSet<>();

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    private boolean headersShown = false;
    private boolean animateOnScrolling = false;
    private boolean animateOnReverseScrolling = false;
    private boolean onlyEntryAnimation = false;
    private boolean scrolled = false;
    private int lastAnimatedPosition = -1;
    private float itemRotation = 0f;

    private EndlessScrollListener mEndlessScrollListener;
    private T mProgressItem;
    private int mEndlessScrollThreshold = 1;
    private boolean loadingMore = false;
    private int loadMoreCount = -1;

    private RecyclerView mRecyclerView;
    private final RecyclerView.OnScrollListener scrollWatcher = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dx != 0 || dy != 0) scrolled = true;
        }
    };

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    /**
     * listeners may implement OnItemClickListener and/or OnItemLongClickListener; each one it
     * implements is registered.
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        if (items != null) mDataSet.addAll(items);
        if (listeners instanceof OnItemClickListener) mItemClickListener = (OnItemClickListener) listeners;
        if (listeners instanceof OnItemLongClickListener) mItemLongClickListener = (OnItemLongClickListener) listeners;
        rebuild();
    }

    public interface OnItemClickListener {
        /**
         * @return true if the click was handled
         */
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {
        void onLoadMore();
    }

    // ---------- options ----------

    public FlexibleAdapter<T> setAnimationOnScrolling(boolean enabled) {
        animateOnScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateOnReverseScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setOnlyEntryAnimation(boolean enabled) {
        onlyEntryAnimation = enabled;
        return this;
    }

    /**
     * Shows the header of every sectionable item from now on.
     */
    public FlexibleAdapter<T> showAllHeaders() {
        if (!headersShown) {
            headersShown = true;
            rebuild();
            notifyDataSetChanged();
        }
        return this;
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (displayHeaders) {
            showAllHeaders();
        }
        return this;
    }

    public boolean areHeadersShown() {
        return headersShown;
    }

    public void setItemRotation(float rotation) {
        itemRotation = rotation;
    }

    public float getItemRotation() {
        return itemRotation;
    }

    // ---------- data ----------

    /**
     * Replaces the data set; selection is cleared.
     */
    public void updateDataSet(List<T> items) {
        mDataSet.clear();
        if (items != null) mDataSet.addAll(items);
        mSelectedPositions.clear();
        loadingMore = false;
        rebuild();
        notifyDataSetChanged();
    }

    /**
     * Empties the list and the selection.
     */
    public void clear() {
        mDataSet.clear();
        mItems.clear();
        mSelectedPositions.clear();
        mTypeInstances.clear();
        loadingMore = false;
        notifyDataSetChanged();
    }

    /**
     * A copy of the rows as shown, headers included.
     */
    public ArrayList<T> getItems() {
        return new ArrayList<>(mItems);
    }

    public T getItem(int position) {
        if (position < 0 || position >= mItems.size()) return null;
        return mItems.get(position);
    }

    public int getPositionOf(T item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    /**
     * Number of rows whose view type is one of viewTypes.
     */
    public int getItemCountOfTypes(Integer... viewTypes) {
        List<Integer> types = Arrays.asList(viewTypes);
        int count = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (types.contains(getItemViewType(i))) count++;
        }
        return count;
    }

    /**
     * Inserts item at the given row (clamped to the list).
     */
    public boolean addItem(int position, T item) {
        if (item == null) return false;
        List<T> one = new ArrayList<>();
        one.add(item);
        return addItems(position, one);
    }

    public boolean addItems(int position, List<T> items) {
        if (items == null || items.isEmpty()) return false;
        if (position < 0) position = 0;
        if (position > mItems.size()) position = mItems.size();
        // the row position maps to the data set position of the row found there
        int dataPosition = position < mItems.size() ? dataIndexOf(mItems.get(position)) : mDataSet.size();
        if (dataPosition < 0) dataPosition = mDataSet.size();
        mDataSet.addAll(dataPosition, items);
        int before = mItems.size();
        rebuild();
        shiftSelection(position, mItems.size() - before);
        notifyItemRangeInserted(position, mItems.size() - before);
        return true;
    }

    /**
     * Removes itemCount rows starting at positionStart.
     */
    public void removeRange(int positionStart, int itemCount) {
        if (positionStart < 0 || itemCount <= 0) return;
        int end = Math.min(mItems.size(), positionStart + itemCount);
        for (int i = end - 1; i >= positionStart; i--) {
            T row = mItems.get(i);
            int dataIndex = dataIndexOf(row);
            if (dataIndex >= 0) mDataSet.remove(dataIndex);
        }
        mSelectedPositions.clear();
        rebuild();
        notifyDataSetChanged();
    }

    private void shiftSelection(int from, int by) {
        if (by == 0 || mSelectedPositions.isEmpty()) return;
        List<Integer> old = new ArrayList<>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int p : old) mSelectedPositions.add(p >= from ? p + by : p);
    }

    private int dataIndexOf(T row) {
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i) == row) return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        mItems.clear();
        List<IHeader> shownHeaders = new ArrayList<>();
        for (T item : mDataSet) {
            if (item == null) continue;
            if (headersShown && item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && !containsSame(shownHeaders, header) && !mDataSet.contains(header)) {
                    shownHeaders.add(header);
                    mItems.add((T) header);
                }
            }
            mItems.add(item);
        }
    }

    private static boolean containsSame(List<IHeader> list, IHeader header) {
        for (IHeader h : list) {
            if (h == header) return true;
        }
        return false;
    }

    // ---------- selection ----------

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    public void addSelection(int position) {
        if (position < 0 || position >= mItems.size()) return;
        mSelectedPositions.add(position);
    }

    public void removeSelection(int position) {
        mSelectedPositions.remove(position);
    }

    public void toggleSelection(int position) {
        if (isSelected(position)) removeSelection(position);
        else addSelection(position);
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    public void clearSelection() {
        mSelectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Shows the selection state on a row view.
     */
    public void setSelectedState(View view, int position, boolean selected) {
        if (view != null) {
            view.setActivated(selected);
            view.setSelected(selected);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        ArrayList<Integer> selection = new ArrayList<>(mSelectedPositions);
        outState.putIntegerArrayList(KEY_SELECTION, selection);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        ArrayList<Integer> selection = savedInstanceState.getIntegerArrayList(KEY_SELECTION);
        if (selection != null) {
            mSelectedPositions.clear();
            mSelectedPositions.addAll(selection);
            notifyDataSetChanged();
        }
    }

    // ---------- endless scroll ----------

    /**
     * The listener is called once the bound row comes within the threshold of the end; progressItem
     * (may be null) is shown at the end while more rows load.
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessScrollListener = listener;
        mProgressItem = progressItem;
        return this;
    }

    public FlexibleAdapter<T> setEndlessScrollThreshold(int thresholdItems) {
        mEndlessScrollThreshold = Math.max(1, thresholdItems);
        return this;
    }

    /**
     * Ends a load-more round; newItems (may be null) are appended.
     */
    public void onLoadMoreComplete(List<T> newItems) {
        loadingMore = false;
        if (mProgressItem != null) {
            int index = dataIndexOf(mProgressItem);
            if (index >= 0) {
                mDataSet.remove(index);
                int row = mItems.indexOf(mProgressItem);
                rebuild();
                if (row >= 0) notifyItemRemoved(row);
            }
        }
        if (newItems != null && !newItems.isEmpty()) {
            addItems(mItems.size(), newItems);
        }
    }

    private void checkLoadMore(int position) {
        if (mEndlessScrollListener == null || loadingMore) return;
        if (position < getItemCount() - mEndlessScrollThreshold) return;
        // one call per list size, so binding the last rows again does not ask twice
        if (loadMoreCount == getItemCount()) return;
        loadingMore = true;
        loadMoreCount = getItemCount();
        Runnable load = new Runnable() {
            @Override
            public void run() {
                if (mProgressItem != null && dataIndexOf(mProgressItem) < 0) {
                    mDataSet.add(mProgressItem);
                    rebuild();
                    notifyItemInserted(mItems.size() - 1);
                }
                if (mEndlessScrollListener != null) mEndlessScrollListener.onLoadMore();
            }
        };
        if (mRecyclerView != null) mRecyclerView.post(load);
        else load.run();
    }

    // ---------- RecyclerView.Adapter ----------

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollWatcher);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollWatcher);
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item == null) return 0;
        int type = item.getLayoutRes();
        if (!mTypeInstances.containsKey(type)) mTypeInstances.put(type, item);
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        T item = mTypeInstances.get(viewType);
        if (item == null) {
            for (T row : mItems) {
                if (row.getLayoutRes() == viewType) {
                    item = row;
                    break;
                }
            }
        }
        if (item == null) {
            throw new IllegalStateException("No item for view type " + viewType);
        }
        return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        T item = getItem(position);
        if (item == null) return;
        holder.itemView.setEnabled(item.isEnabled());
        item.bindViewHolder(this, holder, position, payloads);
        animate(holder, position);
        checkLoadMore(position);
    }

    private void animate(RecyclerView.ViewHolder holder, int position) {
        if (!animateOnScrolling) return;
        if (onlyEntryAnimation && scrolled) return;
        if (position <= lastAnimatedPosition && !animateOnReverseScrolling) return;
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
        View view = holder.itemView;
        view.animate().cancel();
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(200).start();
    }
}
