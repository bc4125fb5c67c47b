/*
 * Shows a horizontal strip of filter thumbnails, a store button and split markers, and tracks
 * which position is selected. The list comes from the listener: refreshItems asks it for items and
 * pushes them through a LiveData that the init block observes, and the observer hands them to
 * submitList. Binding draws the selection mark for the position held in selectedIndex, and taps
 * and long presses are passed back to the listener. setSelectedIndex and selectIndex move the
 * selection by toggling the enabled flag on the old and new items; only selectIndex redraws both
 * rows and tells the listener.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.graphics.Color
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jpbrothers.base.ui.ScaleConstraintLayout

internal class FilterAdapter(lifecycleOwner: LifecycleOwner,
                             private var selectedIndex: Int,
                             private val listener: Listener)
  : ListAdapter<FilterItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterItem>() {
  /**
   * Items match when their view types match: a filter's id for filter items, and a fixed constant
   * for store and split items.
   */
  override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
    return oldItem.getViewType() == newItem.getViewType()
  }

  override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
    // Contents are always reported as changed, so every matching item is rebound on each
    // submitList.
    return false
  }
}) {

  private val itemsLiveData = MutableLiveData<ArrayList<FilterItem>>()

  fun getSelectedIndex() = selectedIndex

  fun getListener() = listener

  init {
    // LiveData delivers to this observer only while the lifecycle owner is active, and null lists
    // are skipped.
    itemsLiveData.observe(lifecycleOwner, Observer<ArrayList<FilterItem>> { items ->
      items?.let {
        submitList(it)
      }
    })
  }

  interface Listener {
    fun onFilterClicked(item: FilterItem.ItemFilter, hasUserInteraction: Boolean)
    fun onFilterLongClicked(filter: Int): Boolean
    fun onSelectionChanged(newSelection: Int, hasUserInteraction: Boolean)
    fun getFilterItems(): ArrayList<FilterItem>
    fun onStoreClicked()
  }

  fun refreshItems() {
    itemsLiveData.value = listener.getFilterItems()
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    // Loading the list here means items appear as soon as the adapter is placed on a RecyclerView,
    // without a separate refresh call.
    refreshItems()
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
    // The view type is itself a layout resource id from getItemViewType, so it can be inflated
    // directly, and any unknown type falls back to the plain filter holder.
    val itemView: View = LayoutInflater.from(viewGroup.context).inflate(type, viewGroup, false)
    return when (type) {
      R.layout.item_filter_split -> {
        SplitViewHolder(itemView)
      }
      R.layout.item_filter_store -> {
        StoreViewHolder(itemView)
      }
      else -> {
        ItemViewHolder(itemView)
      }
    }
  }

  override fun getItemViewType(position: Int): Int {
    return if (getItem(position) is FilterItem.StoreItem) {
      R.layout.item_filter_store
    } else if (getItem(position) is FilterItem.SplitItem) {
      R.layout.item_filter_split
    } else {
      R.layout.item_filter_filter
    }
  }

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    if (viewHolder is ItemViewHolder) {
      // Holders of this type are only created for the filter layout, which getItemViewType gives
      // to items that are neither store nor split items, so this cast matches the holder.
      val item = getItem(position) as FilterItem.ItemFilter
      viewHolder.bind(getItem(position), selectedIndex)
      viewHolder.getContainer().setOnClickListener {
        // selectedIndex is read when the tap happens, so the second argument is true only when the
        // tapped row is already the selected one.
        listener.onFilterClicked(item, selectedIndex == position)
      }
      viewHolder.getContainer().setOnLongClickListener {
        listener.onFilterLongClicked(item.getViewType())
      }
    }else if (viewHolder is StoreViewHolder) {
      viewHolder.getContainer().setOnClickListener {
        listener.onStoreClicked()
      }
    }
  }

  private class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  }

  private class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val container: ScaleConstraintLayout = itemView.findViewById(R.id.btn_store)

    fun getContainer() = container
  }

  private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val container: ScaleConstraintLayout = itemView.findViewById(R.id.btn_filter)
    private val titleView: TextView = itemView.findViewById(R.id.tv_filter)
    private val favorIcon: ImageView = itemView.findViewById(R.id.iv_favor)
    private val selIcon: ImageView = itemView.findViewById(R.id.iv_sel)
    private val filterIcon: ImageView = itemView.findViewById(R.id.iv_filter)

    fun getContainer() = container

    fun bind(item: FilterItem, i: Int) {
      if (item is FilterItem.ItemFilter) {
        Glide.with(itemView.context).load(item.getThumbResId(itemView.context))
            .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter())
            .into(filterIcon).clearOnDetach().waitForLayout()
        titleView.text = item.getName()
        // The same hex color tints both the selection mark and the title background, and
        // Color.parseColor throws if the string is not a valid color.
        selIcon.setBackgroundColor(Color.parseColor(item.getColorHex()))
        titleView.setBackgroundColor(Color.parseColor(item.getColorHex()))
        if (item.isFavorite()) favorIcon.visibility = View.VISIBLE
        else favorIcon.visibility = View.GONE
        // The mark is shown only when this holder's layout position equals the passed index. For
        // example, with index 3, only the row at position 3 shows it.
        if (layoutPosition == i) {
          selIcon.visibility = View.VISIBLE
        } else {
          selIcon.visibility = View.GONE
        }
      }
    }
  }

  fun getCategoryAt(position: Int): Int {
    // A filter item gives its own category, or 99 when locked, and store or split rows give -1.
    val item = getItem(position)
    return if (item is FilterItem.ItemFilter) {
      if (item.isLocked()) 99 // Locked filters are reported under category 99
      else item.getCategory()
    } else -1
  }

  // Scans from the start and returns the first unlocked filter in the category, or -1 if there is
  // none. For example, with a locked category-2 filter at 1 and an unlocked one at 4, asking for 2
  // gives 4.
  fun findPositionOfCategory(category: Int): Int {
    for ( i in 0 until itemCount ){
      val item = getItem(i)
      if (item is FilterItem.ItemFilter) {
        if (!item.isLocked() && item.getCategory() == category)
          return i
      }
    }
    return -1
  }

  fun setSelectedIndex(itemAdapterPosition: Int) {
    // Positions outside the current list are ignored, and so is any position when the list is
    // empty.
    if (itemAdapterPosition in 0..(itemCount-1)) {
      val prevSelection = selectedIndex
      selectedIndex = itemAdapterPosition
      // The redraw flag is false here, so the rows are not rebound and the listener is not told.
      updateSelection(prevSelection, selectedIndex, false)
    }
  }

  fun selectIndex(itemAdapterPosition: Int, byUser: Boolean) {
    if (itemAdapterPosition in 0..(itemCount-1)) {
      val prevSelection = selectedIndex
      selectedIndex = itemAdapterPosition
      // This path always redraws both rows, whatever byUser is, and only byUser is passed on to
      // the listener.
      updateSelection(prevSelection, selectedIndex, true)
      listener.onSelectionChanged(selectedIndex, byUser)
    }
  }

  // prevSelection must still be a valid position in the current list, because getItem is called on
  // it. Disabling comes before enabling, so when both positions are the same, the item ends up
  // enabled. For example, moving from 2 to 5 disables item 2, enables item 5 and, when asked,
  // rebinds rows 2 and 5.
  private fun updateSelection(prevSelection: Int, newSelection: Int, byUser: Boolean) {
    getItem(prevSelection).setEnabled(false)
    getItem(newSelection).setEnabled(true)
    if (byUser) {
      notifyItemChanged(prevSelection)
      notifyItemChanged(newSelection)
    }
  }
}
