/*
 * Shows the sign-up terms and returns RESULT_OK or RESULT_CANCELED to the calling activity.
 * Agreeing sends the choice through AuthApi for the current UserSession, stores the server's terms
 * flag on the session, then finishes. Denying, closing or backing out cancels instead. The
 * progress layout also serves as a busy flag: while it is visible, back presses are swallowed so
 * the request cannot be abandoned midway.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.AppActivity
import com.jpbrothers.base.ui.ScaleImageView
import com.jpbrothers.base.ui.ScaleTextView
import org.json.JSONObject

class TermsActivity : AppActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_terms
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_terms).text = getString(R.string.offer_signup_terms)
        findViewById<ScaleTextView>(R.id.btn_deny).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<ScaleTextView>(R.id.btn_agree).setOnClickListener {
            setProgressVisible(true)
            // Requires a logged-in session, because the !! throws if UserSession.instance is null.
            AuthApi.getInstance(this).updateTerms(UserSession.instance!!.userId, true, object: AuthApi.AuthCallback {
                override fun onResponse(response: String) {
                    // Reads data.terms from the response body; a missing key or malformed JSON
                    // throws here, before any result is set.
                    UserSession.instance?.terms = JSONObject(response).getJSONObject("data").getBoolean("terms")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onUserDataReceived(response: String) { }

                override fun onError(errorCode: Int) {
                    // Hiding the progress layout lets back presses through again and allows
                    // another attempt.
                    setProgressVisible(false)
                    // Known codes get their own message; any other code, for example 404, is shown
                    // through the api_callback_err format string.
                    when (errorCode) {
                        100 -> showToast(true, getString(R.string.server_auth_error))
                        500 -> showToast(true, getString(R.string.server_error))
                        // no network connection
                        1115 -> showToast(true, getString(R.string.err_offline))
                        else -> showToast(true, getString(R.string.api_callback_err, errorCode))
                    }
                }

                override fun onTermsResult(agreed: Boolean) { }

                override fun onComplete() { }
            })
        }

        findViewById<ScaleImageView>(R.id.btn_close).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }


    }

    override fun initData() { }

    override fun handleBack(): Boolean {
        // Returning true consumes the back press while a request is in flight.
        return if (findViewById<ConstraintLayout>(R.id.ly_progress).visibility == View.VISIBLE) true
        else {
            setResult(Activity.RESULT_CANCELED)
            super.handleBack()
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        findViewById<ConstraintLayout>(R.id.ly_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
