package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.view.View
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Auth API callback for the extra-info screen. Gender and year come from the form, not from the
 * server response.
 */
class SignUpCallback(
    val activity: SignUpExtraActivity,
    private val gender: Int,
    private val year: Int
) : AuthApi.AuthCallback {
    override fun onResponse(response: String) { }

    override fun onUserDataReceived(response: String) {
        val data = JSONObject(response).getJSONObject("data")
        // Missing filters become an empty array, so the session still builds.
        val filters = try {
            data.getJSONArray("filters")
        } catch (e: JSONException) {
            JSONArray()
        }

        // A missing token is kept as null. Name, email and terms are required and throw
        // JSONException if absent.
        val token = try {
            data.getString("token")
        } catch (e : JSONException) {
            null
        }

        // Reward always starts at 0 here.
        SignUpExtraActivity.saveUser(
            activity,
            token,
            data.getString("name"),
            data.getString("email"),
            gender,
            year,
            0,
            data.getBoolean("terms"),
            filters
        )

        // UserSession.instance must already be set, or the assertion throws.
        AuthApi.getInstance(activity).fetchUserData(UserSession.instance!!.userId, this)
    }

    override fun onTermsResult(agreed: Boolean) {
        // If not yet agreed, TermsActivity opens with the same request code, or -1 if none.
        if (agreed) activity.finish()
        else  activity.startActivityForResult(
            Intent(activity, TermsActivity::class.java).putExtra("requestCode", activity.intent.getIntExtra("requestCode",-1)),
            activity.intent.getIntExtra("requestCode",-1)
        )
    }

    override fun onComplete() { }

    override fun onError(errorCode: Int) {
        // Hidden via post, so the change runs on the view's UI thread.
        activity.findViewById<ConstraintLayout>(R.id.ly_progress).post {
            activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = (View.GONE)
        }
        // 100 and 500 get their own messages. Unknown codes show the number through
        // api_callback_err.
        when (errorCode) {
            100 -> activity.showError(true, activity.getString(R.string.server_auth_error))
            500 -> activity.showError(true, activity.getString(R.string.server_error))
            // no network connection
            1115 -> activity.showError(true, activity.getString(R.string.err_offline))
            else -> activity.showError(true, activity.getString(R.string.api_callback_err, errorCode))
        }
    }
}
