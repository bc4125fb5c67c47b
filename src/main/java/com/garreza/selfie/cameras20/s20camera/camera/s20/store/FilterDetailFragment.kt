/*
 * A store screen for one filter pack, built through create, which sets the item and listener
 * before the fragment is shown. init reads both, so a fragment made any other way throws on first
 * use. init fills the views, makes sure the packs are loaded and sets the action label from owned
 * and the stored offerwall user. A tap on the action then chooses between use, account, charge and
 * buy. Charge and buy go through a StoreAlertFragment in the child fragment manager, and a
 * successful purchase rewrites the stored user and tells the listener the filters changed.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.AuthApi
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.UserSession
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterEngine
import com.jpbrothers.android.filter.FilterPackLoader
import com.jpbrothers.base.ui.ScaleTextView
import org.json.JSONObject

/**
 * One store pack: its thumbnail, name, filters and price. The action button uses an owned pack, sends a
 * user without an account to sign-up (or to the terms), offers the offerwall when the candies do not
 * cover the price, and otherwise buys the pack with candies after a confirmation.
 */
class FilterDetailFragment : CandyFragment() {

    interface FilterDetailListener {
        fun onFiltersChanged()
        fun onFilterSelected(filterId: Int)
        fun onAccountAction(isTerms: Boolean)
        fun onOfferwallRequested()
        fun onDismissed()
    }

    private lateinit var item: FilterItem
    private lateinit var listener: FilterDetailListener
    /**
     * Starts from item.downloaded in init and turns true after a successful purchase; it drives
     * both the label and what onAction does.
     */
    private var owned = false

    override fun getLayoutRes(): Int = R.layout.fragment_filter_detail

    override fun findViews(view: View) {}

    override fun init() {
        // Falls back to the root property when the fragment's view is not attached yet.
        val root = view ?: root
        owned = item.downloaded
        // Only types 0 to 2 set a thumbnail; any other type leaves the image view as the layout
        // defines it.
        when (item.type) {
            0 -> root.findViewById<ImageView>(R.id.iv_detail_thumb).setImageResource(R.drawable.store_img_bluehawaii_0)
            1 -> root.findViewById<ImageView>(R.id.iv_detail_thumb).setImageResource(R.drawable.store_img_limited_0)
            2 -> root.findViewById<ImageView>(R.id.iv_detail_thumb).setImageResource(R.drawable.store_img_newyork_0)
        }
        root.findViewById<TextView>(R.id.tv_detail_name).text = item.name
        root.findViewById<TextView>(R.id.tv_detail_count).text = getString(R.string.filter_store_item_count, item.count)
        root.findViewById<TextView>(R.id.tv_detail_explain).text = item.explanation
        // reached from home, the packs may not be loaded yet
        FilterEngine.loadPacks(context)
        val pack = FilterPackLoader.INSTANCE.findPack(item.filterPackId)
        // Filter names are joined with a middle dot; the text is empty when the pack is not found
        // or has no filters.
        root.findViewById<TextView>(R.id.tv_detail_filters).text = pack?.filters?.joinToString(" · ") { it.name } ?: ""
        root.findViewById<View>(R.id.btn_detail_close).setOnClickListener { onBackPressed() }
        root.findViewById<ScaleTextView>(R.id.btn_detail_action).setOnClickListener { onAction() }
        updateAction()
    }

    private fun updateAction() {
        val action = root.findViewById<ScaleTextView>(R.id.btn_detail_action)
        action.text = when {
            owned -> getString(R.string.filter_detail_use)
            // The label only tells apart a missing account; a user who has not accepted the terms
            // still sees the buy label, and the terms case is caught on tap.
            OfferwallManager().getLocalUser(context!!) == null -> getString(R.string.filter_detail_signup)
            else -> getString(R.string.filter_detail_buy, item.price)
        }
    }

    private fun onAction() {
        if (owned) {
            listener.onFilterSelected(item.firstFilterId)
            return
        }
        val user = OfferwallManager().getLocalUser(context!!)
        // The checks run in order. For example, a user with 30 candies facing a price of 50 gets
        // the charge alert, while one with exactly 50 gets the buy confirmation, since an equal
        // balance covers the price.
        when {
            user == null -> listener.onAccountAction(false)
            !user.terms -> listener.onAccountAction(true)
            user.reward < item.price -> showAlert(StoreAlertFragment.AlertType.CHARGE, user.reward)
            else -> showAlert(StoreAlertFragment.AlertType.BUY, user.reward)
        }
    }

    private fun showAlert(type: StoreAlertFragment.AlertType, balance: Int) {
        val title = if (type == StoreAlertFragment.AlertType.BUY) getString(R.string.filter_detail_buy_title, item.name)
                    else getString(R.string.filter_detail_charge_title)
        val subTitle = if (type == StoreAlertFragment.AlertType.BUY) getString(R.string.filter_detail_buy_sub, item.price, balance)
                       else getString(R.string.filter_detail_charge_sub, item.price, balance)
        // replace keeps at most one alert in the frame, and the tag is what onBackPressed looks it
        // up by. commitAllowingStateLoss lets the alert show even after the host's state was
        // saved.
        childFragmentManager.beginTransaction().replace(R.id.frame_detail_alert,
                StoreAlertFragment.newInstance(type, title, subTitle, object : StoreAlertFragment.AlertCallback {
                    override fun onOkClicked(fragment: StoreAlertFragment) {
                        // The alert is removed before acting, so an alert raised later by buy's
                        // failure path can take the frame.
                        fragment.remove()
                        if (type == StoreAlertFragment.AlertType.BUY) buy() else listener.onOfferwallRequested()
                    }

                    override fun onCancelClicked(fragment: StoreAlertFragment) {
                        fragment.remove()
                    }
                }), StoreAlertFragment::class.java.simpleName).commitAllowingStateLoss()
    }

    private fun buy() {
        // Reads the user again, since the balance may have changed since the tap; with no user,
        // nothing is bought.
        val user = OfferwallManager().getLocalUser(context!!) ?: return
        setProgress(true)
        AuthApi.getInstance(context!!).buyFilterPack(user.userId, item.filterPackId, object : AuthApi.RewardCallback {
            override fun onSuccess(response: String) {
                setProgress(false)
                // The reply's data object supplies the new reward balance and filter list; every
                // other user field is passed back unchanged.
                val data = JSONObject(response).getJSONObject("data")
                user.update(user.userId, user.token, user.name, user.email, user.gender, user.year,
                        data.getInt("rewards"), user.terms, data.getJSONArray("filters"))
                user.loadFilterKeys()
                // Writes the updated user to the app prefs under offerwall_user, so the stored
                // copy matches the server's reply.
                context?.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                        ?.edit()?.putString("offerwall_user", user.toJson().toString())?.apply()
                owned = true
                // The reply can arrive after the view is gone. The label is refreshed only while
                // the view exists, but owned and the listener are updated either way.
                if (view != null) updateAction()
                listener.onFiltersChanged()
            }

            override fun onFailure(code: Int) {
                setProgress(false)
                // A server-side shortfall shows the charge alert with the balance read before
                // buying, and only while the fragment is still attached.
                if (code == AuthApi.ERR_NOT_ENOUGH_CANDY) {
                    if (isAdded) showAlert(StoreAlertFragment.AlertType.CHARGE, user.reward)
                } else if (context != null) {
                    // Other codes become a toast, and an unknown code is shown as a number in the
                    // message.
                    showToast(true, when (code) {
                        AuthApi.ERR_AUTH -> getString(R.string.server_auth_error)
                        AuthApi.ERR_SERVER -> getString(R.string.server_error)
                        AuthApi.ERR_OFFLINE -> getString(R.string.err_offline)
                        else -> getString(R.string.api_callback_err, code)
                    })
                }
            }
        })
    }

    private fun setProgress(visible: Boolean) {
        // Does nothing once the view is gone, so late network callbacks can call it.
        view?.findViewById<View>(R.id.ly_detail_progress)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed(): Boolean {
        val alert = childFragmentManager.findFragmentByTag(StoreAlertFragment::class.java.simpleName)
        // Back first closes an open alert and stays on the screen; only when no alert is open does
        // it tell the listener and remove the screen. It returns true either way, so the back
        // press is always consumed.
        if (alert is StoreAlertFragment) {
            alert.remove()
            return true
        }
        listener.onDismissed()
        remove()
        return true
    }

    companion object FilterDetailFactory {
        fun create(item: FilterItem, listener: FilterDetailListener): FilterDetailFragment {
            return FilterDetailFragment().apply {
                this.item = item
                this.listener = listener
            }
        }
    }
}
