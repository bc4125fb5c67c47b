/*
 * Lists pack headers and filter rows in a RecyclerView, read once from the provider when the
 * adapter is built. Each check box writes its shown state only into its Entry, and nothing here
 * passes these staged values on. A tap moves the highlight to that row and hands the row's filter
 * to the provider.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter

/**
 * The filter setting list: headers per pack and one row per filter. Tapping a row previews the filter;
 * the check box stages whether it is shown in the filter strip.
 */
class FilterSettingAdapter(fragment: Fragment, private val provider: ItemsProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  interface ItemsProvider {
    fun loadItems(): ArrayList<FilterSettingItem>
    fun onItemSelected(item: CandyFilter)
  }

  /**
   * Read only here, so later changes on the provider side reach the list only through a new
   * adapter.
   */
  private var items: List<FilterSettingItem> = provider.loadItems()
  /**
   * Adapter position of the highlighted row; -1 until the first tap.
   */
  private var selected = -1

  override fun getItemCount() = items.size

  /**
   * The layout resource id doubles as the view type, so onCreateViewHolder inflates it directly.
   */
  override fun getItemViewType(position: Int): Int {
    return if (items[position] is FilterSettingItem.Header) R.layout.item_filter_setting_header else R.layout.item_filter_setting_entry
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
    return if (viewType == R.layout.item_filter_setting_header) HeaderHolder(view) else EntryHolder(view)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items[position]
    when (item) {
      is FilterSettingItem.Header -> (holder as HeaderHolder).title.text = item.title
      is FilterSettingItem.Entry -> {
        val entry = holder as EntryHolder
        entry.name.text = item.getFilter().getName()
        entry.itemView.isSelected = position == selected
        // Drops the listener of the item this recycled holder showed before, so setting isChecked
        // below cannot write into that item.
        entry.check.setOnCheckedChangeListener(null)
        entry.check.isChecked = item.getValue()
        entry.check.setOnCheckedChangeListener { _, checked -> item.setValue(checked) }
        entry.itemView.setOnClickListener {
          val prev = selected
          // Read from the holder at tap time, since the position captured at bind goes stale after
          // moves.
          selected = holder.adapterPosition
          // Rebinds the old and new rows so only one shows as selected.
          if (prev >= 0) notifyItemChanged(prev)
          notifyItemChanged(selected)
          provider.onItemSelected(item.getFilter())
        }
      }
    }
  }

  private class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.tv_setting_header)
  }

  private class EntryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val name: TextView = itemView.findViewById(R.id.tv_setting_name)
    val check: CheckBox = itemView.findViewById(R.id.cb_setting_shown)
  }
}
