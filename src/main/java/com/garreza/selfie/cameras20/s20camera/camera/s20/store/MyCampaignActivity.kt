/*
 * Shows the signed-in user's reward history. initViews asks AuthApi for the list. The JSON-object
 * success callback turns the object under every key into a HistoryItem in campaigns, and
 * setupHistoryList then binds a HistoryAdapter that reads that same list through its provider.
 * Each callback moves to the UI thread before it touches views, and the progress view is hidden
 * whether the load succeeds or fails.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.AuthApi
import com.garreza.selfie.cameras20.s20camera.camera.s20.auth.UserSession
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.AppActivity
import com.jpbrothers.base.util.log.Logger
import kotlinx.android.synthetic.main.activity_my_campaign.*
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyCampaignActivity : AppActivity() {

    override fun getLayoutId() = R.layout.activity_my_campaign

    override fun initData() {}

    val campaigns = ArrayList<HistoryItem>()
    /**
     * Assigned only in setupHistoryList, so it stays uninitialized until a JSON-object success
     * arrives.
     */
    lateinit var adapter : HistoryAdapter

    override fun initViews() {
        // UserSession.instance must be set before this screen opens, because the !! throws
        // otherwise.
        AuthApi.getInstance(this@MyCampaignActivity).loadRewardList(UserSession.instance!!.userId, object : AuthApi.RewardListCallback {
            // A plain-string success only hides the progress view; on this path no items are built
            // and the list is never set up.
            override fun onSuccess(result : String) {
                runOnUiThread {
                    Logger.e("corwin success $result")
                    progress.visibility = View.GONE
                }
            }

            override fun onSuccess(obj: JSONObject) {
                runOnUiThread {
                    Logger.e("Harlan success : $obj")
                    // Each top-level key holds one entry. The key names are not kept, and the rows
                    // follow the JSONObject's key iteration order.
                    val iter: Iterator<String> = obj.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        val json = obj.getJSONObject(key)
                        // Each missing field falls back on its own: title becomes unknown, reward
                        // becomes 0, and lastTime becomes 0, which formats as the epoch day in the
                        // device's time zone.
                        var title = "unknown"
                        try {
                            title = json.getString("title")
                        } catch (e : JSONException) {}
                        var reward = "0"
                        try {
                            reward = json.getString("reward")
                        } catch (e : JSONException) {}
                        var date = 0L
                        try {
                            date = json.getLong("lastTime")
                        } catch (e : JSONException) {}
                        // Date reads lastTime as epoch milliseconds, and the pattern prints a
                        // four-digit year, the month and the day joined by dots.
                        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
                        val item = HistoryItem(title, sdf.format(Date(date)), reward)
                        campaigns.add(item)
                    }
                    // Binding waits until every entry is in campaigns, since the provider hands
                    // the adapter that list.
                    setupHistoryList()
                    progress.visibility = View.GONE
                }
            }

            // Code 114 shows the empty-list label instead of a toast. Codes 100, 500 and 1115 each
            // map to their own message, and any other code is shown through the generic error
            // string.
            override fun onFailure(code: Int) {
                Logger.e("Harlan failed : $code")
                runOnUiThread {
                    progress.visibility = View.GONE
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
                        114 -> {
                            tv_empty.visibility = View.VISIBLE
                        }
                        else -> {
                            showToast(true, getString(R.string.api_callback_err, code))
                        }
                    }
                    when(code) {
                        114 -> {
                            tv_empty.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    fun setupHistoryList() {
        rv_history.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The provider returns the campaigns list itself, so whatever that list holds is what the
        // adapter gets when it asks.
        adapter = HistoryAdapter(this@MyCampaignActivity, object : HistoryAdapter.HistoryProvider {
            override fun getHistoryItems(): ArrayList<HistoryItem> {
                return campaigns
            }
        })
        rv_history.adapter = adapter
    }
}
