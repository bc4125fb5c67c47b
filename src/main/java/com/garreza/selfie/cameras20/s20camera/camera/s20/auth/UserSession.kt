/*
 * Holds the signed-in user as a single process-wide instance that login creates and other code
 * reads through instance. login builds a session only when none exists, so later calls return the
 * existing one unchanged, while update overwrites its fields in place. The constructor derives
 * filterKeys from the filters array, and toJson serializes the fields back out. signOut clears the
 * stored preference entry and drops the instance, after which login can create a new one.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.annotation.SuppressLint
import android.content.Context
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig
import com.jpbrothers.base.util.log.Logger
import org.json.JSONArray
import org.json.JSONObject

class UserSession(
    var userId: String,
    var token: String?,
    var name: String,
    var email: String,
    var gender: Int,
    var year: Int,
    var reward: Int,
    var terms: Boolean,
    var filters: JSONArray
) {
    val filterKeys = ArrayList<Int>()
    init {
        loadFilterKeys()
    }

    fun update(
        userId: String,
        token: String?,
        name: String,
        email: String,
        gender: Int,
        year: Int,
        reward: Int,
        terms: Boolean,
        filters: JSONArray
    ) {
        this.userId = userId
        this.token = token
        this.name = name
        this.email = email
        this.gender = gender
        this.year = year
        this.reward = reward
        this.terms = terms
        // filterKeys is not rebuilt here, so call loadFilterKeys after replacing filters.
        this.filters = filters
    }

    fun signOut(context: Context) {
        Logger.e("Robin signOut")
        context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                .edit()
                .putString("offerwall_user", null)
                .apply()

        // Only the static reference is dropped; this object's fields keep their values.
        instance = null
    }

    fun loadFilterKeys() {
        // Clearing first keeps repeated calls from duplicating keys; for example, filters
        // [{key:3},{key:7}] yields [3, 7] every time.
        filterKeys.clear()
        Logger.e("Robin loadFiltersArr "+filters)
        for (index in 0 until (filters?.length() ?: 0)) {
            filterKeys.add(filters!!.getJSONObject(index).getInt("key"))
        }
    }
    fun clearInstance(){
        instance = null
    }

    fun toJson() : JSONObject {
        val jsonParams = JSONObject()
        jsonParams.put("uid", userId)
        jsonParams.put("name", name)
        jsonParams.put("email", email)
        jsonParams.put("gender", gender)
        jsonParams.put("year", year)
        jsonParams.put("reward", reward)
        jsonParams.put("terms", terms)
        jsonParams.put("filters", filters)
        jsonParams.put("token", token)
        return jsonParams
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: UserSession? = null
            private set

        @Suppress("SENSELESS_COMPARISON")
        fun login(userId: String, token: String?, name: String, email: String, gender: Int, year: Int, reward: Int, terms: Boolean, filters: JSONArray): UserSession {
            // An existing session wins, and its fields are not replaced by these arguments.
            if (instance == null) {
                Logger.e("casey uid : "+userId)

                instance = UserSession(userId, token, name, email, gender, year, reward, terms, filters)
            }
            return instance!!
        }
    }
}
