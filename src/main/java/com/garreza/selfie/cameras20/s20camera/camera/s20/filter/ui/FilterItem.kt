/*
 * Models the rows of the filter strip: a store button, a split marker and a filter entry that
 * wraps a CandyFilter. Each kind gives a view type that the adapter uses for diff matching, and
 * filter entries also build the drawable name of their thumbnail.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.content.Context

import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter

internal abstract class FilterItem {
  /**
   * Set by the adapter when the selection moves on or off this item.
   */
  private var enabled = false

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  abstract fun getViewType(): Int

  internal class StoreItem : FilterItem() {
    override fun getViewType() = -3
  }

  internal class SplitItem : FilterItem() {
    override fun getViewType() = -1
  }

  internal class ItemFilter(private val candyFilter: CandyFilter, private val index: Int) : FilterItem() {
    /**
     * Uses the filter's id, so two entries count as the same item only when they wrap the same
     * filter id.
     */
    override fun getViewType() = candyFilter.getFilterId()

    fun getIndex() = index

    fun getName() = candyFilter.getName()

    fun getCategory() = candyFilter.getCategory()

    fun isLocked() = candyFilter.isLocked()

    fun getColorHex() = candyFilter.getColorHex()

    /**
     * Any favorite index of 0 or more marks the filter as a favorite.
     */
    fun isFavorite() = candyFilter.getFavoriteIndex() >= 0

    fun getThumbResId(context: Context): Int {
      val packageName = context.packageName
      val resources = context.resources
      // Id 999 uses a single fixed thumbnail, and every other filter builds a name from its
      // category and lowercased name. For example, category 2 with name "Soft" looks up
      // "filter_thumb_2_soft". getIdentifier returns 0 when no such drawable exists.
      val resId = if (getViewType() == 999) {
        val thumb = "filter_thumb_origin"
        resources.getIdentifier(thumb, "drawable", packageName)
      } else {
        val thumb = "filter_thumb_${getCategory()}_${getName().lowercase()}"
        resources.getIdentifier(thumb, "drawable", packageName)
      }
      return resId
    }
  }
}
