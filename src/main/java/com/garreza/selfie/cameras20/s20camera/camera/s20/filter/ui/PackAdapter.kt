/*
 * Shows the pack bar as a ListAdapter whose rows come from the listener through LiveData.
 * refreshItems pulls a new list, and the observer submits it while the lifecycle owner is active.
 * The first pull happens when the adapter is attached to a RecyclerView. The selected position and
 * the dimmed flag are kept here and applied to each row as it is bound.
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
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R

/**
 * The pack bar under the filter strip, fed like FilterAdapter through LiveData. The selected pack is
 * underlined; dimmed switches the text to light colours over the dark background.
 */
internal class PackAdapter(lifecycleOwner: LifecycleOwner,
                           private var selectedPosition: Int,
                           private val listener: PackAdapterListener)
  : ListAdapter<PackItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<PackItem>() {
  /**
   * Rows match by pack id, so a refreshed list keeps each pack's row in place.
   */
  override fun areItemsTheSame(oldItem: PackItem, newItem: PackItem): Boolean {
    return oldItem.packId == newItem.packId
  }

  override fun areContentsTheSame(oldItem: PackItem, newItem: PackItem): Boolean {
    // Always false, so every pack that is in both lists is rebound on each submit.
    return false
  }
}) {

  private val itemsLiveData = MutableLiveData<ArrayList<PackItem>>()
  private var dimmed = false

  interface PackAdapterListener {
    fun onPackClicked(item: PackItem)
    fun onPackLongClicked(i: Int)
    fun getPackItems(): ArrayList<PackItem>
  }

  init {
    itemsLiveData.observe(lifecycleOwner, Observer<ArrayList<PackItem>> { items ->
      items?.let {
        submitList(it)
      }
    })
  }

  // Setting the value does not update the rows at once; the observer submits the list, and
  // DiffUtil works out the changes.
  fun refreshItems() {
    itemsLiveData.value = listener.getPackItems()
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    refreshItems()
  }

  // Looks the id up in the current list; an id that is not there leaves the selection unchanged.
  fun selectPack(packId: Int) {
    for (i in 0 until itemCount) {
      if (getItem(i).packId == packId) {
        if (i != selectedPosition) {
          val prev = selectedPosition
          selectedPosition = i
          // The old position is checked because it may be beyond a newer, shorter list.
          if (prev in 0 until itemCount) notifyItemChanged(prev)
          notifyItemChanged(i)
        }
        return
      }
    }
  }

  // Rebinds every row only on a real change, because each row's text colour depends on this flag.
  fun setDimmed(value: Boolean) {
    if (dimmed != value) {
      dimmed = value
      notifyDataSetChanged()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return PackViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_pack, parent, false))
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = getItem(position)
    (holder as PackViewHolder).bind(item, position == selectedPosition, dimmed)
    holder.itemView.setOnClickListener {
      listener.onPackClicked(item)
    }
    // Returning true consumes the long press, so the click listener does not also fire.
    holder.itemView.setOnLongClickListener {
      listener.onPackLongClicked(holder.adapterPosition)
      true
    }
  }

  private class PackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val nameView: TextView = itemView.findViewById(R.id.tv_pack)
    private val selView: View = itemView.findViewById(R.id.v_pack_sel)

    fun bind(item: PackItem, selected: Boolean, dimmed: Boolean) {
      nameView.text = item.name
      nameView.setTextColor(if (dimmed) Color.WHITE else Color.DKGRAY)
      // INVISIBLE rather than GONE keeps the underline's space, so rows keep their size when the
      // selection moves.
      selView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }
  }
}
