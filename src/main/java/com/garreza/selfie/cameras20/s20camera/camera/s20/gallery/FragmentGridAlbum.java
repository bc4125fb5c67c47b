/*
 * Hosts a RecyclerView grid backed by a FlexibleAdapter, filled from outside through setItems and
 * selected through selectItem and deselectItem. init builds the adapter and layout manager, and
 * before that the public methods that use the adapter do nothing or return null or 0. Headers,
 * full-width ads and an optional chosen view type span the whole row, and everything else takes
 * one column. Reaching the end of the list calls back into an ActivityAlbum host to load more, and
 * a static flag shared by all instances holds the enabled state.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.MemoryCategory;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.jpbrothers.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class FragmentGridAlbum extends CandyFragment implements FlexibleAdapter.EndlessScrollListener {
    /**
     * Static, so the value is shared by every instance and outlives the fragment that set it;
     * isEnabled and setFlagEnabled read and write it.
     */
    public static boolean isFlagEnabled = false;
    private RecyclerView recyclerView;
    /**
     * Defaults to 3, but onCreate overwrites it whenever arguments exist.
     */
    private int columnCount = 3;
    private RecyclerView.OnScrollListener scrollListener = null;
    private int albumIndex;
    /**
     * A layout id whose items span the full row; NO_POSITION (-1) turns this override off.
     */
    private int spanViewType = RecyclerView.NO_POSITION;
    private boolean multiSpanEnabled = true;
    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    private float listAlpha = 1.0f;

    public static FragmentGridAlbum newInstance(int count) {
        FragmentGridAlbum fragment = new FragmentGridAlbum();
        fragment.setAlbumIndex(count);
        // A new grid starts outside selection mode, whatever an earlier album left in the flag.
        isFlagEnabled = false;
        return fragment;
    }

    private void setAlbumIndex(int albumIndex) {
        this.albumIndex = albumIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // If arguments exist without column_count, getInt yields 0, and GridLayoutManager
            // rejects a span count below 1, so callers that pass arguments must include the key.
            columnCount = bundle.getInt("column_count");
        }
        if (getContext() != null) {
            // A low memory category shrinks Glide's cache while this grid is alive.
            GlideApp.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
        }
    }

    @Override
    protected void findViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    @Override
    protected void init() {
        // setupRecycler uses recyclerView, so findViews must have run before init.
        setupRecycler();
    }

    private void setupRecycler() {
        adapter = new FlexibleAdapter<>(
                new ArrayList<AbstractFlexibleItem>(), getActivity());
        adapter.setAnimationOnScrolling(multiSpanEnabled)
                .setAnimationOnReverseScrolling(false)
                .setOnlyEntryAnimation(false);
        // A listener handed to setOnScrollListener before the view existed is attached here.
        if (scrollListener != null)
            recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Alpha requested through setListAlpha before the view existed is applied now.
        recyclerView.setAlpha(this.listAlpha);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 1));
        adapter.showAllHeaders();
        adapter.setDisplayHeadersAtStartUp(true);
        // Endless scrolling calls this fragment's onLoadMore, with the threshold of 4 items set on
        // the next line.
        adapter.setEndlessScrollListener(this, null);
        adapter.setEndlessScrollThreshold(4);
    }

    public List<AbstractFlexibleItem> getItems() {
        return adapter == null ? null : adapter.getItems();
    }

    public AbstractFlexibleItem getItem(int pos) {
        return adapter == null ? null : adapter.getItem(pos);
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void refreshItem(int pos) {
        if (adapter != null) adapter.notifyItemChanged(pos);
    }

    public void refreshFolderItem(int pos) {
        // Only ad rows are refreshed: pos must lie in 0..itemCount-1 and hold an AlbumAdItem. With
        // 3 items, a call for 5 or for a gallery image is ignored.
        if (adapter != null && pos >= 0 && adapter.getItemCount() > pos && adapter.getItem(pos) != null
                && adapter.getItem(pos) instanceof AlbumAdItem)
            adapter.notifyItemChanged(pos);
    }

    public void setItems(ArrayList<AbstractFlexibleItem> items) {
        // A null list is ignored, and items passed before init are dropped because no adapter
        // exists yet.
        if (items == null) return;
        if (adapter != null) {
            adapter.updateDataSet(items);
        }
    }

    public void selectItem(int pos) {
        if (adapter != null) adapter.addSelection(pos);
    }

    public void deselectItem(int pos) {
        if (adapter != null) adapter.removeSelection(pos);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) adapter.onSaveInstanceState(outState);
        // The fragment itself is stored under active_fragment so the fragment manager can hand
        // back this instance from the saved bundle.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Adapter state is restored only when the adapter was already built.
        if (savedInstanceState != null && adapter != null) adapter.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the next page only when hosted by ActivityAlbum; the adapter call runs whatever the
     * host.
     */
    @Override
    public void onLoadMore() {
        Logger.log("onLoadMore invoked!");
        if (getActivity() != null && getActivity() instanceof ActivityAlbum)
            ((ActivityAlbum) getActivity()).loadMore();
        if (adapter != null) {
            adapter.onLoadMoreComplete(null);
        }
    }

    public void setOnScrollListener(final RecyclerView.OnScrollListener onScrollListener) {
        if (recyclerView != null) {
            // The previous listener is removed first so the two never fire together. Without a
            // view, the new one is only stored for setupRecycler.
            if (scrollListener != null)
                recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(onScrollListener);
        }
        scrollListener = onScrollListener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * With columnCount 3, a header, full-width ad (layout_ad) or spanViewType row spans 3 columns,
     * while ad cells and all other items take 1.
     */
    protected GridLayoutManager createLayoutManager() {
        final GridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The chosen view type is checked before the switch, so it can widen a type the
                // switch would give one column.
                if (spanViewType != RecyclerView.NO_POSITION && adapter.getItemViewType(position) == spanViewType) {
                    return columnCount;
                }
                switch (adapter.getItemViewType(position)) {
                    case R.layout.layout_ad:
                    case R.layout.item_album_recycler_header:
                        return columnCount;

                    case R.layout.layout_ad_cell:
                        return 1;

                    default:
                        return 1;
                }
            }
        });
        return layoutManager;
    }

    public void setSpanViewType(int layoutId) {
        spanViewType = layoutId;
    }

    public boolean isEnabled() {
        return isFlagEnabled;
    }

    public void setFlagEnabled(boolean flagEnabled) {
        isFlagEnabled = flagEnabled;
    }

    public void setListAlpha(float alpha) {
        if (recyclerView != null) {
            // Once the view exists the alpha is applied directly; before that it is kept for
            // setupRecycler.
            recyclerView.setAlpha(alpha);
        } else
            listAlpha = alpha;
    }

    public void setItemRotation(float rotation) {
        if (adapter != null) {
            // The adapter keeps the rotation for rows bound later, while the loop below animates
            // only rows already on screen.
            adapter.setItemRotation(rotation);

            // Check each visible item and set rotation
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Only GalleryImageItem rows turn, each over 250 ms; headers and ads keep their
            // rotation.
            for (int i = manager.findFirstVisibleItemPosition(); i <= manager.findLastVisibleItemPosition(); i++) {
                if (adapter.getItem(i) != null && adapter.getItem(i) instanceof GalleryImageItem) {
                    View view = manager.findViewByPosition(i);
                    if (view != null)
                        view.animate().setDuration(250).rotation(rotation);
                }
            }
        }
    }

    /**
     * Hides the grid (an empty all-media album). It shows again once the adapter holds items.
     */
    public void hideFragment() {
        if (root == null || adapter == null) return;
        root.setVisibility(View.INVISIBLE);
        // The observer reacts only to onChanged, which a full notifyDataSetChanged triggers. The
        // first such change that leaves items shows the grid and unregisters the observer, so it
        // acts once.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter != null && adapter.getItemCount() > 0) {
                    root.setVisibility(View.VISIBLE);
                    adapter.unregisterAdapterDataObserver(this);
                }
            }
        });
    }

    public void release() {
        // Unlike detachFragment, this also asks MemoryCleaner to free memory after emptying the
        // adapter.
        if (adapter != null) adapter.clear();
        MemoryCleaner.clean();
    }

    @Override
    public void detachFragment() {
        if (adapter != null) adapter.clear();
        super.detachFragment();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listenerAdapter) {
        // Both hooks run at once, so entry finishes immediately without animating.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_recycler_album_grid;
    }
}
