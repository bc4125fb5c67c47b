package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter

/**
 * Rows of the filter setting list: a pack header, or a filter with whether it is shown in the filter strip.
 */
abstract class FilterSettingItem {

  class Header(val category: Int, val title: String) : FilterSettingItem()

  class Entry(private val candyFilter: CandyFilter, val index: Int) : FilterSettingItem() {
    private val initial = candyFilter.isEnabled
    private var shown = initial

    fun getFilter() = candyFilter

    fun getValue() = shown

    fun setValue(value: Boolean) {
      shown = value
    }

    fun isModified() = shown != initial
  }
}
