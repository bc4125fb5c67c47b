/*
 * Lists history rows in a RecyclerView, each with a date, a title and a candy reward. On attach it
 * asks its HistoryProvider for the rows and stores them in a LiveData. That LiveData's observer,
 * tied to the given LifecycleOwner, passes each non-null list to submitList for diffing. Rows
 * inflate item_history, HistoryViewHolder fills them, and no click listener is set.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R

class HistoryAdapter(lifecycleOwner: LifecycleOwner, val callback: HistoryProvider)
    :ListAdapter<HistoryItem, HistoryAdapter.HistoryViewHolder>(object: DiffUtil.ItemCallback<HistoryItem>() {
        /**
         * Rows are matched by title, so two entries with the same title are treated as the same
         * row.
         */
        override fun areItemsTheSame(oldItem: HistoryItem, newItem: HistoryItem): Boolean {
            return oldItem.title == newItem.title
        }

        /**
         * Always reports a change, so each matched row is rebound on every submitted list.
         */
        override fun areContentsTheSame(oldItem: HistoryItem, newItem: HistoryItem): Boolean {
            return false
        }
    }) {

    private val items: MutableLiveData<ArrayList<HistoryItem>> = MutableLiveData()

    init {
        items.observe(lifecycleOwner, object: Observer<ArrayList<HistoryItem>> {
            override fun onChanged(t: ArrayList<HistoryItem>?) {
                t?.let {
                    submitList(t)
                }
            }
        })
    }

    interface HistoryProvider {
        fun getHistoryItems(): ArrayList<HistoryItem>
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Attaching the adapter again pulls a fresh list from the provider.
        items.value = callback.getHistoryItems()
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val info = getItem(position)
        holder.bind(info)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return HistoryViewHolder(view)
    }

    // The view type is the layout resource to inflate
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_history
    }

    class HistoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val dateView = itemView.findViewById<TextView>(R.id.tv_date)
        /**
         * This id comes from another module's R class, unlike the other two views, so item_history
         * must use that id or findViewById finds nothing.
         */
        private val titleView = itemView.findViewById<TextView>(com.jpbrothers.android.engine.R.id.tv_title)
        private val rewardView = itemView.findViewById<TextView>(R.id.tv_reward)

        fun bind(item: HistoryItem) {
            dateView.text = item.date
            titleView.text = item.title
            // reward is already a String and is passed as the format argument of count_of_candy.
            rewardView.text = itemView.context.getString(R.string.count_of_candy, item.reward)
        }
    }
}
