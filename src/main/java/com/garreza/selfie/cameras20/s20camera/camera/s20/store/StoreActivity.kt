/*
 * Lists filter packs read from a bundled JSON asset, shows the user's reward balance and opens a
 * detail fragment when a pack is tapped. filterIds mirrors the session's filter keys and sets the
 * last flag of each FilterItem. It is refilled, and the adapter re-attached, after the detail
 * reports changes or after an OK result for request 1004. The balance label first shows the
 * locally stored value, then refreshCandyBalance replaces it with the server's figure. Back
 * presses go to the detail while it is present, and the detail's callbacks set this activity's
 * result.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.AuthApi
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.UserSession
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.AppActivity
import com.garreza.selfie.cameras20.s20camera.camera.s20.charge.OfferwallManager
import com.crashlytics.android.Crashlytics
import com.jpbrothers.base.analytics.Analytics
import com.jpbrothers.base.util.AssetUtil
import com.jpbrothers.base.util.log.Logger
import kotlinx.android.synthetic.main.activity_store.*
import org.json.JSONException
import org.json.JSONObject

class StoreActivity : AppActivity() {

    override fun getLayoutId(): Int = R.layout.activity_store

    override fun initData() {}

    /**
     * Supplies the locally stored user and opens the terms, sign-up and offerwall screens.
     */
    val candyManager = OfferwallManager()
    /**
     * Copy of UserSession.filterKeys, checked against each pack's filterPackId when items are
     * built.
     */
    val filterIds = ArrayList<Int>()

    override fun initViews() {
        // A detail the system restores has neither its item nor its listener: it goes, and the list shows.
        findFragment(FilterDetailFragment::class.java)?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        UserSession.instance?.let {
            filterIds.addAll(it.filterKeys)
        }
        // credit
        tv_my_candy.visibility = View.GONE
        // The balance label appears only when a local user exists. The stored reward shows at
        // once, a tap opens the reward history, and a server refresh follows.
        val user = candyManager.getLocalUser(this@StoreActivity)
        user?.let {
            tv_my_candy.visibility = View.VISIBLE
            tv_my_candy.text = user.reward.toString()
            tv_my_candy.setOnClickListener {
                startActivity(Intent(this@StoreActivity, MyCampaignActivity::class.java))
            }
            refreshCandyBalance()
        }
        tv_av_candy.text = getString(R.string.candy_store_av)

        val filterManager = LinearLayoutManager(this@StoreActivity, LinearLayoutManager.VERTICAL, false)
        rv_filter.layoutManager = filterManager

        adapter = FilterAdapter(this@StoreActivity, object : FilterAdapter.FilterCallback {
            override fun getItems(): ArrayList<FilterItem> {
                val items = ArrayList<FilterItem>()
                // The asset is read and parsed on every call. An object with no items array gives
                // an empty list.
                val jsonStr = AssetUtil.readAssetFile(this@StoreActivity, "store_item.json")
                val jsonObj = JSONObject(jsonStr)
                if (jsonObj.length() > 0 && jsonObj.has("items")) {
                    val itemArray = jsonObj.getJSONArray("items")
                    for (i in 0 until itemArray.length()) {
                        val p = itemArray.getJSONObject(i)
                        p?.let {
                            // Every field is read with a throwing getter, so an entry missing any
                            // key fails the whole call. The last argument is true when the session
                            // holds the pack, for example filterPackId 7 with 7 among filterKeys.
                            val item = FilterItem(p.getInt("id"), p.getString("name"), p.getInt("count"), p.getString("explain"),
                                    p.getString("tag"), p.getInt("price"), p.getInt("firstFilterId"), p.getInt("filterPackId"),
                                    filterIds.contains(p.getInt("filterPackId")))
                            items.add(item)
                        }
                    }
                }
                return items
            }

            override fun onItemClicked(storeItem: FilterItem) {
                // An analytics error is only reported to Crashlytics, so the detail still opens.
                try {
                    Analytics.getInstance(this@StoreActivity).logEvent("filter_store_item_click", Analytics.EventType.ACTION, "pack_id", storeItem.filterPackId.toString())
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

                // Replacing keeps at most one detail in the container, and the class simple name
                // serves as the tag. commitAllowingStateLoss lets the commit go through even after
                // state is saved.
                supportFragmentManager.beginTransaction().replace(R.id.frame_item_detail,
                        FilterDetailFragment.FilterDetailFactory.create(storeItem, object : FilterDetailFragment.FilterDetailListener {
                            override fun onFiltersChanged() {
                                // The session keys are reloaded first, then re-attaching the same
                                // adapter makes the RecyclerView rebind every row.
                                filterIds.clear()
                                UserSession.instance?.let {
                                    filterIds.addAll(it.filterKeys)
                                }
                                rv_filter.adapter = adapter
                            }

                            override fun onFilterSelected(filterId: Int) {
                                val intent = Intent()
                                intent.putExtra("filterId", filterId)
                                // The chosen filter id goes back to the caller under the filterId
                                // extra, and the screen closes.
                                setResult(2002, intent)
                                finish()
                            }

                            override fun onAccountAction(isTerms: Boolean) {
                                if (isTerms) {
                                    candyManager.openTerms(this@StoreActivity)
                                } else {
                                    candyManager.openSignUp(this@StoreActivity)
                                }
                            }

                            override fun onOfferwallRequested() {
                                candyManager.openOfferwall(this@StoreActivity)
                            }

                            override fun onDismissed() {
                                val intent = Intent()
                                // -1 in the same extra marks that no filter was chosen; unlike a
                                // selection, the activity stays open.
                                intent.putExtra("filterId", -1)
                                setResult(2002, intent)
                            }
                        }), FilterDetailFragment::class.java.simpleName).commitAllowingStateLoss()
            }
        })
        rv_filter.adapter = adapter

        btn_candy_store.setOnClickListener {
            candyManager.openOfferwall(this@StoreActivity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1004 refreshes. The detail is removed so that the list,
        // rebound with the updated keys, shows.
        if (requestCode == 1004 && resultCode == RESULT_OK) {
            if (findFragment(FilterDetailFragment::class.java) != null) {
                findFragment(FilterDetailFragment::class.java).remove()
            }
            filterIds.clear()
            UserSession.instance?.let {
                filterIds.addAll(it.filterKeys)
                // The balance refresh runs only when a session exists.
                refreshCandyBalance()
            }
            rv_filter.adapter = adapter
        }
    }

    override fun handleBack(): Boolean {
        // While a detail is shown, it handles back and the press is consumed here.
        findFragment(FilterDetailFragment::class.java)?.let {
            it.onBackPressed()
            return true
        }
        return super.handleBack()
    }

    /**
     * Set in initViews before any path that re-attaches it can run.
     */
    lateinit var adapter : FilterAdapter

    private fun refreshCandyBalance() {
        val api = AuthApi.getInstance(this@StoreActivity)
        // Expects a local user; initViews calls this only after getLocalUser has returned one.
        val userId = candyManager.getLocalUser(this@StoreActivity)?.userId!!
        api.loadReward(userId, object : AuthApi.RewardCallback {
            override fun onSuccess(idToken: String) {
                // post runs the work on the label's UI thread. A reply such as
                // {"data":{"rewards":30}} shows 30 and stores 30 as the session reward.
                tv_my_candy.post {
                    try {
                        val replyJson = JSONObject(idToken)
                        val resultData = replyJson.getJSONObject("data")
                        val reward = resultData.getInt("rewards")
                        tv_my_candy.visibility = View.VISIBLE
                        tv_my_candy.text = reward.toString()
                        tv_my_candy.setOnClickListener {
                            startActivity(Intent(this@StoreActivity, MyCampaignActivity::class.java))
                        }
                        UserSession.instance?.reward = reward
                    } catch (e : JSONException) {
                        // A missing or malformed field lands here and shows the generic error with
                        // 1112.
                        showToast(true, getString(R.string.api_callback_err, 1112))
                    }

                }

            }

            override fun onFailure(code: Int) {
                Logger.e("Harlan getReward failed : $code")
                // Same code-to-message mapping as the reward history screen, with no empty-result
                // case.
                when(code) {
                    100 -> {
                        showToast(true, getString(R.string.server_auth_error))
                    }
                    500 -> {
                        showToast(true, getString(R.string.server_error))
                    }
                    1115 -> {
                        showToast(true, getString(R.string.err_offline))
                    }
                    else -> {
                        showToast(true, getString(R.string.api_callback_err, code))
                    }
                }
            }
        })
    }
}
