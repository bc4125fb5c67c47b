/*
 * Collects an e-mail, birth year and gender after a social sign-in and passes them to AuthApi's
 * sign-up. The flow runs in order: send checks the e-mail and the intent's uid, shows the progress
 * overlay and gets a token, and signUp sends the request with a SignUpCallback. The callback saves
 * the server's user through saveUser, then either finishes with RESULT_OK or opens TermsActivity;
 * onActivityResult closes the loop when the terms screen returns. gender and pendingYear are
 * shared state between the form, send and the asynchronous token step.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.annotation.IdRes
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.AppActivity
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.jpbrothers.base.ui.ScaleTextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extra-info form after a social sign-in: e-mail, birth year and gender. submit() (or skip(), which
 * leaves the year out) signs the account up with the user server; the reply is saved as the signed-in
 * user, then the terms are checked. RESULT_OK goes back once the user has agreed to the terms.
 */
class SignUpExtraActivity : AppActivity() {

    /**
     * Set only by saveUser, so reading it earlier (for example from SignUpExtraCapture) throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userSession: UserSession
    /**
     * 1 means male and 2 female, as set by selectOption; it stays 0 only until initData runs.
     */
    private var gender = 0

    override fun getLayoutId(): Int = R.layout.activity_sign_up_extra

    override fun initViews() {
        // The e-mail watcher shows btn_skip only while the field holds a valid address.
        findViewById<EditText>(R.id.edt_email).addTextChangedListener(SignUpEmailWatcher(this))
        findViewById<EditText>(R.id.edt_year).addTextChangedListener(SignUpYearWatcher(this))
        // The suffixes cross over: tv_male gets listener F and tv_female gets listener E.
        findViewById<TextView>(R.id.tv_male).setOnClickListener(SignUpExtraClickListenerF(this))
        findViewById<TextView>(R.id.tv_female).setOnClickListener(SignUpExtraClickListenerE(this))
        findViewById<View>(R.id.btn_submit).setOnClickListener(SignUpExtraClickListener(this))
        findViewById<ScaleTextView>(R.id.btn_skip).setOnClickListener(SignUpExtraClickListenerG(this))
    }

    override fun initData() {
        // A missing "email" extra leaves the field empty.
        findViewById<EditText>(R.id.edt_email).setText(intent.getStringExtra("email") ?: "")
        // Any gender extra other than 2, including an absent one (default 1), selects male.
        selectOption(if (intent.getIntExtra("gender", 1) == 2) R.id.tv_female else R.id.tv_male)
    }

    fun isValidEmail(email: String): Boolean = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Marks the male (tv_male) or female (tv_female) option as chosen. */
    fun selectOption(@IdRes id: Int) {
        // Any id other than tv_female counts as male.
        gender = if (id == R.id.tv_female) 2 else 1
        findViewById<TextView>(R.id.tv_male).isSelected = id == R.id.tv_male
        findViewById<TextView>(R.id.tv_female).isSelected = id == R.id.tv_female
    }

    fun submit() {
        // readYear gives 0 for blank or non-numeric text, so submitting "19x5" sends the same year
        // as skip.
        send(readYear())
    }

    fun skip() {
        send(0)
    }

    /**
     * Parses digits only, with no range check: "1990" becomes 1990 and "" becomes 0.
     */
    private fun readYear(): Int = findViewById<EditText>(R.id.edt_year).text.toString().toIntOrNull() ?: 0

    /**
     * Carries the year from send to signUp across the asynchronous id-token fetch.
     */
    private var pendingYear = 0

    private fun send(year: Int) {
        val email = findViewById<EditText>(R.id.edt_email).text.toString()
        // An empty e-mail is allowed through; only non-empty text that fails isValidEmail stops
        // here.
        if (email.isNotEmpty() && !isValidEmail(email)) {
            showError(true, getString(R.string.signup_email_hint))
            return
        }
        // The uid is required because both signUp and saveUser read it from the intent.
        if (intent.getStringExtra("uid").isNullOrEmpty()) {
            showError(true, getString(R.string.err_invalid_token))
            return
        }
        // Stored before any token work starts, so signUp reads the right year whichever path calls
        // it.
        pendingYear = year
        // While the overlay is visible, handleBack swallows back presses until onComplete or
        // onError hides it.
        findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.VISIBLE
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // a fresh id token for the server
            val extraB = SignUpExtraB(this)
            // The failure listener wraps the success listener only to reach the activity.
            user.getIdToken(true).addOnSuccessListener(extraB).addOnFailureListener(SignUpExtraBCapture(extraB))
        } else {
            // With no Firebase user, the intent's "token" extra is used as given.
            signUp(intent.getStringExtra("token"))
        }
    }

    internal fun signUp(token: String?) {
        // A null or empty token, whether from the extra or from a token result, hides the overlay
        // and reports the error.
        if (token.isNullOrEmpty()) {
            onComplete()
            showError(true, getString(R.string.err_invalid_token))
            return
        }
        val email = findViewById<EditText>(R.id.edt_email).text.toString()
        // "type" defaults to 2 when absent. The name falls back to the without_name string. gender
        // and pendingYear go both into the request and into the callback, which keeps its own
        // copies.
        AuthApi.getInstance(this).signUp(intent.getIntExtra("type", 2), intent.getStringExtra("uid"), token,
                intent.getStringExtra("name") ?: getString(R.string.without_name), email, gender, pendingYear,
                SignUpCallback(this, gender, pendingYear))
    }

    /** The request ended: the progress overlay goes away. */
    fun onComplete() {
        findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
    }

    fun showError(error: Boolean, message: String?) {
        // Nothing is shown when error is false or message is null; for example, a null
        // FacebookException yields a null message.
        if (error && message != null) {
            showToast(true, message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // back from the terms screen
        if (requestCode == intent.getIntExtra("requestCode", -1)) {
            // Any other result hides the overlay, so the user can submit again.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                onComplete()
            }
        }
    }

    override fun handleBack(): Boolean {
        // Returning true consumes the back press while a request is in flight.
        if (findViewById<ConstraintLayout>(R.id.ly_progress).visibility == View.VISIBLE) return true
        return super.handleBack()
    }

    /** The fresh id token for submit; its failure half is SignUpExtraBCapture. */
    internal class SignUpExtraB(val activity: SignUpExtraActivity) : OnSuccessListener<GetTokenResult> {
        override fun onSuccess(result: GetTokenResult?) {
            // A null result or token falls into signUp's empty-token branch.
            activity.signUp(result?.token)
        }
    }

    companion object {
        /**
         * Keeps the server's user as the signed-in session (the account id comes from the activity's
         * intent) and stores it under pref "offerwall_user".
         */
        fun saveUser(activity: SignUpExtraActivity, token: String?, name: String, email: String, gender: Int, year: Int, reward: Int, terms: Boolean, filters: JSONArray) {
            // Falls back to "" when the extra is missing, although send has already rejected a
            // null or empty uid.
            val uid = activity.intent.getStringExtra("uid") ?: ""
            val session = UserSession.login(uid, token, name, email, gender, year, reward, terms, filters)
            session.update(uid, token, name, email, gender, year, reward, terms, filters)
            // Runs after update, so the filter keys are loaded from the filters just passed in.
            session.loadFilterKeys()
            activity.userSession = session
            // The session's JSON is written with apply, which commits to disk asynchronously.
            activity.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE)
                    .edit()
                    .putString("offerwall_user", session.toJson().toString())
                    .apply()
        }
    }

    class SignUpCallback(
        val activity: SignUpExtraActivity,
        private val gender: Int,
        private val year: Int
    ) : AuthApi.AuthCallback {
        /**
         * The raw response is ignored; only onUserDataReceived, onTermsResult and onError act.
         */
        override fun onResponse(response: String) { }

        override fun onUserDataReceived(response: String) {
            // "data" is required, and a missing object throws JSONException, which is not caught
            // here.
            val data = JSONObject(response).getJSONObject("data")
            // "filters" is optional and becomes an empty array when absent.
            val filters = try {
                data.getJSONArray("filters")
            } catch (e: JSONException) {
                JSONArray()
            }

            // "token" is optional and becomes null when absent.
            val token = try {
                data.getString("token")
            } catch (e : JSONException) {
                null
            }

            // name, email and terms must be present. reward is fixed at 0, and gender and year
            // come from the request, not the server.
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

            // Hands this same callback to fetchUserData. The !! throws NullPointerException when
            // UserSession.instance is null.
            AuthApi.getInstance(activity).fetchUserData(UserSession.instance!!.userId, this)
        }

        /**
         * Without agreement, the intent's requestCode (-1 when absent) is used both as the extra
         * and as the request code, so onActivityResult can match the terms screen's result.
         */
        override fun onTermsResult(agreed: Boolean) {
            if (agreed) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            else  activity.startActivityForResult(
                Intent(activity, TermsActivity::class.java).putExtra("requestCode", activity.intent.getIntExtra("requestCode",-1)),
                activity.intent.getIntExtra("requestCode",-1)
            )
        }

        override fun onComplete() { }

        override fun onError(errorCode: Int) {
            // Hiding the overlay is queued through post on the overlay view, while the message
            // below is shown at once.
            activity.findViewById<ConstraintLayout>(R.id.ly_progress).post {
                activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = (View.GONE)
            }
            // Codes not listed, for example 404, are formatted into the api_callback_err string.
            when (errorCode) {
                100 -> activity.showError(true, activity.getString(R.string.server_auth_error))
                500 -> activity.showError(true, activity.getString(R.string.server_error))
                // no network connection
                1115 -> activity.showError(true, activity.getString(R.string.err_offline))
                else -> activity.showError(true, activity.getString(R.string.api_callback_err, errorCode))
            }
        }
    }

    /**
     * Handles a Facebook login result. A non-empty access token replaces userSession's token;
     * otherwise the overlay is hidden and an invalid-token error is shown. Its owner must already
     * have a session saved.
     */
    internal class SignUpExtraCapture(private val owner : SignUpCallback) : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            if (!result?.accessToken?.token.isNullOrEmpty()) {
                owner.activity.userSession.token = result?.accessToken?.token
            } else {
                owner.activity.onComplete()
                owner.activity.showError(true, owner.activity.getString(R.string.err_invalid_token))
            }
        }

        override fun onCancel() {
            owner.activity.onComplete()
        }

        override fun onError(error: FacebookException?) {
            owner.activity.onComplete()
            owner.activity.showError(true, error?.toString())
        }
    }

    /**
     * A failed id-token fetch hides the overlay and shows the err_serialize message instead of
     * sending the request.
     */
    internal class SignUpExtraBCapture(private val owner : SignUpExtraB) : OnFailureListener {
        override fun onFailure(e: Exception) {
            owner.activity.onComplete()
            owner.activity.showError(true, owner.activity.getString(R.string.err_serialize))
        }
    }

    class SignUpEmailWatcher(private val activity: SignUpExtraActivity) : TextWatcher {
        override fun afterTextChanged(s: Editable?) { }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Reads the field itself rather than s, and re-checks it on every keystroke.
            activity.findViewById<ScaleTextView>(R.id.btn_skip).visibility = (if (activity.isValidEmail(activity.findViewById<EditText>(R.id.edt_email).text.toString())) View.VISIBLE
            else View.GONE)
        }
    }

    class SignUpYearWatcher(private val activity: SignUpExtraActivity) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // The year label is visible only while the year field has text.
            activity.findViewById<TextView>(R.id.tv_year).visibility = if(s.toString().isNotEmpty()) View.VISIBLE else View.GONE
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Wired to btn_submit; submit sends the typed year.
     */
    internal class SignUpExtraClickListener(private val activity: SignUpExtraActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.submit()
        }
    }

    /**
     * Wired to tv_female.
     */
    internal class SignUpExtraClickListenerE(private val activity: SignUpExtraActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.selectOption(R.id.tv_female)
        }
    }

    /**
     * Wired to tv_male.
     */
    internal class SignUpExtraClickListenerF(private val activity: SignUpExtraActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.selectOption(R.id.tv_male)
        }
    }

    /**
     * Wired to btn_skip; skip sends year 0 with the current e-mail and gender.
     */
    internal class SignUpExtraClickListenerG(private val activity: SignUpExtraActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.skip()
        }
    }
}
