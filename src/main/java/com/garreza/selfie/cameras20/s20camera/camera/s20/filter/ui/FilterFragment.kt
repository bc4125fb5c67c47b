/*
 * Shows a horizontal filter strip and, above it, a strip of packs (filter categories) for a
 * CandyFilterManager, and keeps the two strips in step. newInstance must hand over the manager and
 * callback before the view is built, because init() reads them. init() fills both lists, and
 * one-shot layout listeners then scroll each list to the current selection. Events from the
 * EventBus and touches on either list move the selection and the dimmed background. Pack id 99
 * stands for the favorites group throughout.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.filter.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.constraint.ConstraintSet
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraListener
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents.CaptureRequest
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents.FilterChange as FilterChangeEvent
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents.PairHolder
import com.garreza.selfie.cameras20.s20camera.camera.s20.camera.CameraEvents.StartEvent
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilterManager
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager
import com.crashlytics.android.Crashlytics
import com.jpbrothers.base.JPApplication
import com.jpbrothers.base.analytics.Analytics
import com.jpbrothers.base.util.EventBus
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_filter.*

class FilterFragment : CandyFragment() {
    // Filled in the constructor and cleared only in onDestroy, so the bus subscriptions last for
    // the whole fragment, not only while its view exists.
    private val disposables = CompositeDisposable()
    private lateinit var layoutManager: FilterLinearLayoutManager
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var filterManager: CandyFilterManager
    private lateinit var packLayoutManager: FilterLinearLayoutManager
    private lateinit var packAdapter: PackAdapter
    private lateinit var callback: FilterCallback
    private lateinit var vibrator: Vibrator
    // Picks the layout and the spacer height, so it must be set before the view is created.
    private var fullMode = false
    private var dimmed = false

    interface FilterCallback {
        fun onClose()

        /**
         * 没有 filterManager 时调用
         */
        fun onNoFilters()

        fun onRefresh()
    }

    init {
        // Events can arrive before init() has built the adapters, hence each isInitialized check.
        // A favorite filter selects pack 99 rather than its own category.
        disposables.add(EventBus.getInstance().subscribe(FilterChangeEvent::class.java, Consumer { event ->
            if (this::filterAdapter.isInitialized) {
                filterAdapter.selectIndex(event.quality + event.filter.indexInPack, event.isFlipped)
                if (this::packAdapter.isInitialized) {
                    if (event.filter.isFavorite) {
                        packAdapter.selectPack(99)
                    } else {
                        packAdapter.selectPack(event.filter.category)
                    }
                }
            }
        }))

        // Both lists rebuild their items because getFilterItems adds the store entry only while
        // the camera is active.
        disposables.add(EventBus.getInstance().subscribe(StartEvent::class.java, Consumer {
            if (this::filterAdapter.isInitialized) {
                filterAdapter.refreshItems()
            }

            if (this::packAdapter.isInitialized) {
                packAdapter.refreshItems()
            }
        }))

        // The background is dimmed only while the camera value is PIC_FULL; any other value turns
        // it white again.
        disposables.add(EventBus.getInstance().subscribe(PairHolder::class.java, Consumer { event ->
            setDimmed(event.camera == CameraListener.PIC_FULL)
        }))

        disposables.add(EventBus.getInstance().subscribe(CaptureRequest::class.java, Consumer { event ->
            setDimmed(event.config == CameraListener.PIC_FULL)
        }))
    }

    fun setFullMode(value: Boolean) {
        fullMode = value
    }

    // Stores the flag without touching views, for use before the view exists; init() applies it
    // later through updateBackground().
    fun setDimmedSilently(value: Boolean) {
        dimmed = value;
    }

    fun setDimmed(value: Boolean) {
        dimmed = value
        updateBackground()
    }

    // -1 means not computed yet; once computed the value is kept for the fragment's lifetime.
    var scrollOffset = -1
        private set

    // Returns the offset that centers a 56dp item on screen. For example, a width of 1080 px at
    // density 3 gives 540 - 168/2 = 456. If the screen size is null or the lookup throws, 0 is
    // cached and the item aligns to the left edge.
    fun computeScrollOffset(): Int {
        if (scrollOffset == -1) {
            val offset = try {
                val size = CameraConfig.screenSize
                if (size != null) {
                    (size.x / 2 - ScreenLayoutManager.getInstance(context).dpToPx(56) / 2).toInt()
                } else {
                    0
                }
            } catch (e: Exception) {
                0
            }

            scrollOffset = offset
        }
        return scrollOffset
    }

    override fun init() {
        // Without a manager nothing can be shown. The fragment removes itself if there is also no
        // callback, and otherwise hands over to onNoFilters().
        if (!this::filterManager.isInitialized) {
            if (!this::callback.isInitialized) {
                remove()
            } else {
                callback.onNoFilters()
            }
            return
        }

        if (context != null) {
            vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        updateRootConstraints()
        // The adapters take the fragment itself, so they are created after the constraints and
        // vibrator are set up.
        filterAdapter = FilterAdapter(this, filterManager.selectedIndex, filterListener)
        layoutManager = FilterLinearLayoutManager(context, LinearLayout.HORIZONTAL, false)

        rv_filter.layoutManager = layoutManager
        rv_filter.adapter = filterAdapter
        rv_filter.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = 0
            private var dragging = false

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only a scroll that began with a user drag changes the pack. dragging stays true
                // through the fling's settling phase and is cleared at idle, so programmatic
                // scrollToPosition calls never move the pack selection.
                val value = if (dragging && (scrollState == RecyclerView.SCROLL_STATE_DRAGGING || scrollState == RecyclerView.SCROLL_STATE_SETTLING)) {
                    filterAdapter.getCategoryAt(layoutManager.findFirstVisibleItemPosition())
                } else {
                    return
                }

                // -1 means no category was found at the first visible position.
                if (value != -1) {
                    packAdapter.selectPack(value)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragging = true
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    dragging = false
                }

                scrollState = newState
            }
        })

        val position = filterManager.positionOfPack(filterManager.currentPackIndex)

        packAdapter = PackAdapter(this, position, packListener)
        packLayoutManager = FilterLinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
        rv_pack.layoutManager = packLayoutManager
        rv_pack.adapter = packAdapter

        // Scrolling has to wait for the first layout, when the list has a size. Each listener
        // removes itself so it runs only once.
        rv_filter.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutManager.scrollToPositionWithOffset(filterManager.selectedIndex, computeScrollOffset())
                rv_filter.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        rv_pack.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Reads the cached field instead of calling computeScrollOffset(), so it holds -1
                // unless the filter list's listener has already filled it in.
                packLayoutManager.scrollToPositionWithOffset(position, scrollOffset)
                rv_pack.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        updateBackground()
    }

    override fun getLayoutRes(): Int {
        return if (fullMode) R.layout.fragment_filter else R.layout.fragment_filter_edit2
    }

    override fun findViews(view: View) {

    }

    // init() runs inside onCreateView, before the fragment holds its view: the layout's views are
    // found in the inflated root until then.
    override fun getView(): View? = super.getView() ?: root

    private fun updateBackground() {
        if (bg_filter != null) {
            if (dimmed) {
                bg_filter.setBackgroundColor(Color.parseColor("#99000000"))
            } else {
                bg_filter.setBackgroundColor(Color.WHITE)
            }
        }

        if (this::packAdapter.isInitialized) {
            packAdapter.setDimmed(dimmed)
        }
    }

    private fun updateRootConstraints() {
        val set = ConstraintSet()
        set.clone(ly_root)
        // In full mode the spacer takes half of filterFullHeight; otherwise it takes the whole
        // filterHalfHeight.
        val height = if (fullMode) CameraConfig.filterFullHeight / 2 else CameraConfig.filterHalfHeight
        set.constrainHeight(space.id, height)
        set.applyTo(ly_root)
    }

    private fun vibrate() {
        if (this::vibrator.isInitialized) {
            // VibrationEffect exists only from API 26 on. Older devices use the deprecated
            // millisecond overload, also 40 ms.
            if (Build.VERSION.SDK_INT > 25) {
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(40)
            }
        }

    }

    private val filterListener = object : FilterAdapter.Listener {
        override fun onFilterClicked(item: FilterItem.ItemFilter, selected: Boolean) {

            // Tapping the filter that is already selected asks the callback to refresh instead of
            // selecting it again.
            if (!selected) {
                filterManager.selectFilter(item.getIndex())
            } else {
                callback.onRefresh()
            }
        }

        override fun onFilterLongClicked(i: Int): Boolean {
            // A null result means nothing was toggled. Returning false then leaves the long click
            // unconsumed.
            val toggled = filterManager.toggleFavorite(i)
            val favorite: Boolean
            if (toggled != null) {
                favorite = toggled
                if (context != null) {
                    try {
                        Analytics.getInstance(context!!).logEvent("filter_favorite2", Analytics.EventType.ACTION,
                                "filter_id", "" + i,
                                "is_add", "" + favorite)
                    } catch (e: Exception) {
                        Crashlytics.logException(e)
                    }
                }

                // Marking a favorite changes the favorites group in both lists, so adapter
                // positions shift. The selected index is applied again after the refresh.
                filterAdapter.refreshItems()
                packAdapter.refreshItems()
                filterAdapter.setSelectedIndex(filterManager.selectedIndex)
                vibrate()
                return true
            }

            return false
        }

        override fun onStoreClicked() {
            if (activity == null) return
            try {
                Analytics.getInstance(activity!!).logEvent("filter_store_click", Analytics.EventType.ACTION, "place", "list")
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }

            OfferwallManager().openStore(activity!!)

        }

        override fun getFilterItems(): ArrayList<FilterItem> {
            val filterItems = ArrayList<FilterItem>()

            //1. 首先加一个 store item

            if (CameraConfig.isCameraActive()) {
                filterItems.add(FilterItem.SplitItem())
                filterItems.add(FilterItem.StoreItem())
            }

            // Adds a SplitItem before each new group. All favorites share one group, tracked as
            // 99. Example with the camera active and filters [favA, favB, cat1 C, cat2 D]: Split,
            // Store, Split, favA, favB, Split, C, Split, D. lastType starts at 0, so when there
            // are no favorites a leading category-0 filter gets no split. Each ItemFilter keeps
            // its index in the manager's list, not its adapter position.
            val size = filterManager.list.size
            var lastType = 0
            var hasFav = false;
            for (i in 0..size - 1) {
                val filter = filterManager.list[i] as CandyFilter
                if (filter.isFavorite) {
                    if (!hasFav) {
                        hasFav = true;
                        lastType = 99;
                        filterItems.add(FilterItem.SplitItem())
                    }
                } else if (filter.category != lastType) {
                    lastType = filter.category
                    filterItems.add(FilterItem.SplitItem())
                }

                filterItems.add(FilterItem.ItemFilter(filter, i))
            }

            return filterItems
        }

        override fun onSelectionChanged(i: Int, smooth: Boolean) {
            if (this@FilterFragment::layoutManager.isInitialized) {
                // A smooth scroll centers the item. Otherwise the list jumps so that the item sits
                // at the centering offset.
                if (smooth) {
                    layoutManager.smoothScrollToCenter(i)
                } else {
                    layoutManager.scrollToPositionWithOffset(i, computeScrollOffset())
                }
            }
        }

    }

    private val packListener = object : PackAdapter.PackAdapterListener {
        override fun onPackLongClicked(i: Int) {
            if (this@FilterFragment::packLayoutManager.isInitialized) {
                packLayoutManager.smoothScrollToCenter(i)
            }
        }

        override fun onPackClicked(item: PackItem) {
            if (this@FilterFragment::layoutManager.isInitialized) {
                // With no favorites the favorites pack has nothing to show, so the strip closes.
                if (item.packId == 99 && filterManager.getFavoriteCount() <= 0) {
                    callback.onClose()
                    return;
                }
                val startPosition = when (item.packId) {
                    // 3 and 1 match the first filter of a list that opens with favorites: after
                    // Split, Store and Split when the camera is active, and after a single Split
                    // when it is not.
                    99 -> if (CameraConfig.isCameraActive()) 3 else 1
                    else -> filterAdapter.findPositionOfCategory(item.packId)
                }

                // A negative position means the category has no items. The list stays put, but the
                // pack is still selected below.
                if (startPosition >= 0) {
                    layoutManager.scrollToPositionWithOffset(startPosition, 0)
                }
            }

            packAdapter.selectPack(item.packId)
        }

        override fun getPackItems(): ArrayList<PackItem> {
            val packItems = ArrayList<PackItem>()
            for (pack in filterManager.packs) {
                packItems.add(PackItem(pack))
            }
            return packItems
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {

        // Subscriptions are dropped before super so no event reaches the fragment during or after
        // teardown.
        disposables.clear()
        super.onDestroy()

        if (this::filterManager.isInitialized) {
            filterManager.release()
        }
    }

    override fun onStop() {
        super.onStop()

        if (activity != null) {
            val application = activity!!.application

            if (application != null && application is JPApplication) {
                // The manager is released only when the whole app has gone to the background, not
                // when this fragment alone stops.
                if (application.state == JPApplication.AppStatus.BACKGROUND) {
                    if (this::filterManager.isInitialized) {
                        filterManager.release()
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(filterManager: CandyFilterManager, callback: FilterCallback): FilterFragment {
            val fragment = FilterFragment()
            fragment.filterManager = filterManager
            fragment.callback = callback
            return fragment
        }

        /**
         * Always builds the full-mode strip. supportScaling sets the starting dimmed state without
         * touching views, which do not exist yet.
         */
        fun newInstance(filterManager: CandyFilterManager, callback: FilterCallback, supportScaling: Boolean): FilterFragment {
            val fragment = FilterFragment()
            fragment.filterManager = filterManager
            fragment.callback = callback
            fragment.setFullMode(true)
            fragment.setDimmedSilently(supportScaling)
            return fragment
        }
    }


}
