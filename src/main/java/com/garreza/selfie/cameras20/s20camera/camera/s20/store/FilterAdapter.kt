/*
 * Shows a store's filter packs in a RecyclerView and reports taps back to its owner. When the
 * adapter is attached, it asks the FilterCallback for the current list and puts it into a
 * LiveData. An observer tied to the given LifecycleOwner then passes each non-null list to
 * submitList, which diffs it against the shown list. Each row inflates item_store_filter, and
 * FilterViewHolder fills it from a FilterItem, showing either a downloaded badge or a price.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.constraint.ConstraintLayout
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R

class FilterAdapter(lifecycleOwner: LifecycleOwner, val callback: FilterCallback)
    :ListAdapter<FilterItem, FilterAdapter.FilterViewHolder>( object: DiffUtil.ItemCallback<FilterItem>() {
        /**
         * Rows count as the same item when their pack type matches, so two items that share a type
         * are treated as one row.
         */
        override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
            return oldItem.type == newItem.type
        }

        /**
         * Always reports a change, so every row that matches by type is rebound whenever a new
         * list is submitted.
         */
        override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
            return false
        }
    }) {

    interface FilterCallback {
        fun getItems(): ArrayList<FilterItem>
        fun onItemClicked(item: FilterItem)
    }

    // Holds the latest list from the callback; LiveData passes it to the observer only while the
    // lifecycle owner is at least started.
    private val items: MutableLiveData<ArrayList<FilterItem>> = MutableLiveData()

    init {
        items.observe(lifecycleOwner, object: Observer<ArrayList<FilterItem>> {
            override fun onChanged(t: ArrayList<FilterItem>?) {
                // A null value is ignored, and the shown list stays as it was.
                t?.let {
                    submitList(t)
                }
            }
        })
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Each attach reads the callback's list again, so attaching the adapter again refreshes
        // the rows.
        items.value = callback.getItems()
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val info = getItem(position)
        holder.bind(info)
        // A tap sends the callback the item at the position this row was bound with.
        holder.itemLayout.setOnClickListener {
            callback.onItemClicked(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return FilterViewHolder(view)
    }

    // The view type is the layout resource to inflate
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_store_filter
    }

    class FilterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_item)
        private val thumbView = itemView.findViewById<ImageView>(R.id.iv_pack_thumb)
        private val priceView = itemView.findViewById<TextView>(R.id.tv_price)
        private val packNameView = itemView.findViewById<TextView>(R.id.tv_pack_name)
        private val packCountView = itemView.findViewById<TextView>(R.id.tv_pack_count)
        private val packExplainView = itemView.findViewById<TextView>(R.id.tv_pack_explain)
        private val tagView = itemView.findViewById<TextView>(R.id.tv_tag)
        private val downloadedLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_downloaded)
        private val candyIcon = itemView.findViewById<ImageView>(R.id.iv_candy)
        private val priceIcon = itemView.findViewById<ImageView>(R.id.iv_price)

        fun bind(item: FilterItem) {
            // Thumbnail per pack type
            when(item.type) {
                // Only types 0, 1 and 2 set an image; for any other type the reused view keeps its
                // previous image.
                0 -> thumbView.setImageResource(R.drawable.store_img_bluehawaii_0)
                1 -> thumbView.setImageResource(R.drawable.store_img_limited_0)
                2 -> thumbView.setImageResource(R.drawable.store_img_newyork_0)
            }

            // Both branches set all four views' visibility because holders are reused across items
            // and would otherwise keep the last item's state.
            if(item.downloaded) {
                downloadedLayout.visibility = View.VISIBLE
                candyIcon.visibility = View.GONE
                priceView.visibility = View.GONE
                priceIcon.visibility = View.GONE
            } else {
                downloadedLayout.visibility = View.GONE
                candyIcon.visibility = View.VISIBLE
                priceView.visibility = View.VISIBLE
                priceIcon.visibility = View.VISIBLE
                // The integer price is the format argument of the filter_store_item_price string.
                priceView.text = itemView.context.getString(R.string.filter_store_item_price, item.price)
            }
            packNameView.text = item.name
            packCountView.text = itemView.context.getString(R.string.filter_store_item_count, item.count)
            packExplainView.text = item.explanation
            tagView.text = item.tag
        }
    }
}
