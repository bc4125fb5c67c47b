/*
 * Lays out the filter strip as a LinearLayoutManager and adds smoothScrollToCenter, which scrolls
 * an item to the middle of the list. A custom LinearSmoothScroller, created once per constructor
 * when a context is given, decides where the target lands through its own snap setting and runs
 * every scroll in a fixed 100 ms.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics

internal class FilterLinearLayoutManager : LinearLayoutManager {

  constructor(context: Context?, orientation: Int, reverseLayout: Boolean)
      : super(context, orientation, reverseLayout) {
    // With a null context no scroller is made, and smoothScrollToCenter then does nothing.
    context?.let { scroller = FilterSmoothScroller(context) }
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
      : super(context, attrs, defStyleAttr, defStyleRes) {
    context?.let { scroller = FilterSmoothScroller(context) }
  }

  override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
    try {
      super.onLayoutChildren(recycler, state)
    } catch (e: Exception) {
      // Layout failures are ignored
    }
  }

  /**
   * This initializer runs before either constructor body, so the null does not overwrite the
   * scroller set there.
   */
  private var scroller : FilterSmoothScroller? = null

  private inner class FilterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    private var snapPreference = -1

    fun setSnapPreference(preference: Int) {
      snapPreference = preference
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
      return this@FilterLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
    }

    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
      // The snap argument passed in is ignored in favor of this scroller's own field: -1 snaps to
      // start, 1 snaps to end and anything else centers. For example, with a box of 0..1000 and a
      // view at 100..200, centering gives 500 - 150 = 350.
      return when (this.snapPreference) {
        -1 -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_START)
        1 -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_END)
        else -> {
          boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
      }
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
      return if (displayMetrics == null) {
        super.calculateSpeedPerPixel(displayMetrics)
      } else {
        val MILLISECONDS_PER_INCH = 150f
        // For example, at 480 dpi this gives 150 / 480 = 0.3125 ms per pixel.
        MILLISECONDS_PER_INCH / displayMetrics.densityDpi.toFloat()
      }
    }

    override fun calculateTimeForScrolling(dx: Int): Int {
      // Every scroll step takes the same time, whatever the distance dx.
      val duration = 100
      return duration
    }
  }

  // Smoothly scrolls the RecyclerView so that the item at position ends up centered
  fun smoothScrollToCenter(position: Int) {
    scroller?.let {
      // 0 is neither SNAP_TO_START nor SNAP_TO_END, so calculateDtToFit centers the item
      it.setSnapPreference(0)
      it.targetPosition = position
      startSmoothScroll(it)
    }
  }
}
