/*
 * Runs a full-screen editor for filter settings: a vertical list of filters grouped under category
 * headers, whose items come from FilterSettingAdapter through itemsProvider. Selecting an entry
 * shows its name and forwards it to the callback. OK writes every modified entry back to the
 * filter manager and reports through onClosed whether anything changed, while cancel and back
 * report false. The fragment must be built with newInstance, since the manager and callback are
 * lateinit fields set only there.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager
import com.jpbrothers.android.filter.FilterLoader
import com.jpbrothers.base.ui.ScaleImageView

class FilterSettingFragment : CandyFragment() {
  companion object {
    fun newInstance(
      filterManager: CandyFilterManager,
      callback: Callback
    ) : FilterSettingFragment {
      return FilterSettingFragment().apply {
        this.filterManager = filterManager
        this.callback = callback
      }
    }
  }

  interface Callback {
    fun onFilterSelected(item: CandyFilter)
    fun onClosed(preserve: Boolean)
  }

  private lateinit var filterManager: CandyFilterManager
  private lateinit var callback: Callback
  lateinit var adapter: FilterSettingAdapter
  /**
   * This list is shared: loadItems fills it for the adapter, and applyFilters later reads the same
   * entries to find user changes.
   */
  private val items = ArrayList<FilterSettingItem>()

  private val itemsProvider = object: FilterSettingAdapter.ItemsProvider {
    override fun loadItems(): ArrayList<FilterSettingItem> {
      items.clear()
      // A header is added each time a filter's category differs from the previous filter's, so
      // only adjacent filters share a header. For example, categories 1, 1, 2 give header 1,
      // entry, entry, header 2, entry. The index stored with each entry is its position in the
      // manager's filter list, not in items.
      var category = -1
      filterManager.getFilters().forEachIndexed { index, candyFilter ->
        if (candyFilter.getCategory() != category) {
          category = candyFilter.getCategory()
          items.add(FilterSettingItem.Header(category, FilterLoader.getCategoryName(category)))
        }
        items.add(FilterSettingItem.Entry(candyFilter, index))
      }
      return items
    }

    override fun onItemSelected(item: CandyFilter) {
      // With a sub name, the title is formatted from the string resource using both names.
      if (item.getSubName().isEmpty()) {
        root.findViewById<TextView>(R.id.tv_filter_name).text = item.getName()
      } else {
        root.findViewById<TextView>(R.id.tv_filter_name).text = getString(R.string.filter_setting_name, item.getName(), item.getSubName())
      }
      callback.onFilterSelected(item)
    }
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_filter_setting2
  }

  override fun findViews(view: View) {}

  override fun init() {
    val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    root.findViewById<RecyclerView>(R.id.rv_filter_setting).layoutManager = layoutManager
    adapter = FilterSettingAdapter(this, itemsProvider)
    root.findViewById<RecyclerView>(R.id.rv_filter_setting).adapter = adapter

    root.findViewById<ScaleImageView>(R.id.btn_ok).setOnClickListener {
      // applyFilters runs before onClosed, so the callback learns whether anything was saved, and
      // then the fragment removes itself.
      callback.onClosed(applyFilters())
      remove()
    }
    root.findViewById<ScaleImageView>(R.id.btn_cancel).setOnClickListener {
      callback.onClosed(false)
      remove()
    }
    root.findViewById<TextView>(R.id.tv_filter_name).text = ""
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun applyFilters() : Boolean {
    var needSave = false
    // Only entries that report a change are written back, and headers are skipped; the result is
    // true if at least one entry was written.
    items.forEach { item ->
      when (item) {
        is FilterSettingItem.Entry -> {
          if (item.isModified()) {
            needSave = true
            filterManager.updateFilter(item.getFilter(), item.getValue())
          }
        }
      }
    }
    return needSave
  }

  override fun onDestroy() {
    items.clear()
    super.onDestroy()
  }

  override fun onBackPressed(): Boolean {
    // Back closes without saving, like cancel, and then leaves the back handling to the base
    // class.
    callback.onClosed(false)
    return super.onBackPressed()
  }
}
