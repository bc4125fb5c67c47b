/*
 * Runs the sign-up screen: a gender choice with animated counters, then a Facebook or Google
 * sign-in whose account is exchanged through Firebase for a uid and an id token. Facebook results
 * arrive through LoginManager and SignUpFirstCapture, and Google results through onActivityResult
 * with RC_SIGN_IN; both end in SignUpSecondCapture once Firebase accepts the credential, or in
 * SignUpFailureCallback when it refuses. With a token, auth() starts SignUpExtraActivity for a
 * result under the caller's "requestCode" extra; otherwise gotoextra or the failure callbacks
 * start it with fewer extras. When that screen returns RESULT_OK, this one returns RESULT_OK to
 * its caller and finishes. The SignUpCapture made in initViews holds the Facebook callback manager
 * and the Google options, so initViews must run before the social panel or any activity result
 * uses them.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.AppActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.jpbrothers.base.util.log.Logger

/**
 * Sign-up screen: the user picks a gender, then signs in with Facebook or Google. The account goes
 * through Firebase to an id token, and auth() hands it to SignUpExtraActivity, which completes the
 * sign-up with the user server. Started for a result ("requestCode" extra, 1004): RESULT_OK once the
 * user is signed up and has agreed to the terms.
 */
class SignUpActivity : AppActivity() {

    /**
     * Shared by the panel buttons, the Facebook callbacks and onActivityResult; being lateinit,
     * any use before initViews assigns it throws.
     */
    private lateinit var capture: SignUpCapture
    /**
     * Empty until a sign-in succeeds; auth() sets it to the Firebase uid, and SignUpJCapture sets
     * it first to the Facebook user id and then to the Firebase uid.
     */
    var userId: String = ""

    override fun getLayoutId(): Int = R.layout.activity_sign_up

    override fun initViews() {
        // Created before the listeners below so that every click handler and result path finds the
        // same callback manager and options.
        capture = SignUpCapture(this)
        findViewById<RadioGroup>(R.id.rg_gender).setOnCheckedChangeListener(SignUpActivityCapture(this))
        findViewById<View>(R.id.btn_start).setOnClickListener {
            showSocialPanel()
        }
        findViewById<View>(R.id.btn_close).setOnClickListener {
            // The caller gets RESULT_CANCELED when the user closes the screen without signing up.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun initData() {
        // RadioGroup.check fires the listener attached in initViews when it is already set, so the
        // screen opens with male selected and the male animation playing.
        findViewById<RadioGroup>(R.id.rg_gender).check(R.id.rb_male)
    }

    /** The gender chosen with the radio buttons: 1 male, 2 female. */
    fun getGender(): Int = if (findViewById<RadioGroup>(R.id.rg_gender).checkedRadioButtonId == R.id.rb_female) 2 else 1

    /**
     * The panel and its dimmed background are shown together; tapping the background hides both,
     * which lets the user back out without starting a login.
     */
    private fun showSocialPanel() {
        findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.v_bg).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.ly_facebook).setOnClickListener {
            // The progress overlay stays up until auth() or the result of the extra screen hides
            // it, and while it shows handleBack swallows the back key.
            findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.VISIBLE
            LoginManager.getInstance().apply {
                // The login result only reaches mfacebookCallback because onActivityResult
                // forwards every result to this same mCallbackManager.
                registerCallback(capture.mCallbackManager, capture.mfacebookCallback)
                logInWithReadPermissions(this@SignUpActivity, arrayListOf("public_profile", "email"))
            }
        }
        findViewById<LinearLayout>(R.id.ly_google).setOnClickListener {
            // The Google result comes back through onActivityResult under RC_SIGN_IN, which is
            // where the progress overlay is shown for this path.
            startActivityForResult(GoogleSignIn.getClient(this, capture.gso).signInIntent, capture.RC_SIGN_IN)
        }
    }

    /**
     * A signed-in account: the extra-info screen completes the sign-up with the server (type 2 = social
     * account).
     */
    fun auth(type: Int, uid: String, token: String, name: String, email: String) {
        // Hides the progress overlay, records the uid and passes the caller's request code on, so
        // the result of SignUpExtraActivity returns to onActivityResult under the same code. With
        // no extra the code is -1, and Android delivers no result for a negative request code, so
        // the RESULT_OK branch of onActivityResult can only run when the extra was given.
        findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
        userId = uid
        val requestCode = intent.getIntExtra("requestCode", -1)
        startActivityForResult(Intent(this, SignUpExtraActivity::class.java)
                .putExtra("requestCode", requestCode)
                .putExtra("type", type)
                .putExtra("uid", uid)
                .putExtra("token", token)
                .putExtra("name", name)
                .putExtra("email", email)
                .putExtra("gender", getGender()), requestCode)
    }

    /**
     * Every message shown by this screen's helpers goes through here with the flag set to true.
     */
    fun showToast(message: String) {
        showToast(true, message)
    }

    /**
     * Used by SignUpJSecondCapture to tag analytics with the Firebase uid.
     */
    fun getEvent(): FirebaseAnalytics? = FirebaseAnalytics.getInstance(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to the Facebook callback manager first; only the Facebook login's
        // own result is turned into a call on mfacebookCallback.
        capture.mCallbackManager.onActivityResult(requestCode, resultCode, data)
        // RC_SIGN_IN (9001) is tested before the caller's code, so a caller code of 9001 would be
        // taken for a Google result; with the usual 1004 the second branch handles it.
        if (requestCode == capture.RC_SIGN_IN) {
            findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.VISIBLE
            // The Google account's id token becomes a Firebase credential, and the same success
            // and failure listeners as the Facebook path take over from here.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener { account ->
                FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
                        .addOnSuccessListener(SignUpSecondCapture(capture))
                        .addOnFailureListener(SignUpFailureCallback(capture))
            }.addOnFailureListener {
                // When no account can be read from the returned intent, the overlay is hidden and
                // an invalid-token message is shown, leaving the panel open for another try.
                findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
                showError(this, true, getString(R.string.err_invalid_token))
            }
        } else if (requestCode == intent.getIntExtra("requestCode", -1)) {
            // The extra screen has returned; any result other than RESULT_OK leaves this screen
            // open with the overlay hidden, so the user can sign in again.
            findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
            if (resultCode == Activity.RESULT_OK) {
                // the extra-info screen (or the terms after it) finished the sign-up
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Returning true consumes the back press. While a sign-in runs, back is ignored; an open
     * social panel is closed first; only then is the screen cancelled and the base class handles
     * back.
     */
    override fun handleBack(): Boolean {
        if (findViewById<ConstraintLayout>(R.id.ly_progress).visibility == View.VISIBLE) return true
        if (findViewById<ConstraintLayout>(R.id.ly_social).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
            return true
        }
        setResult(Activity.RESULT_CANCELED)
        return super.handleBack()
    }

    /**
     * Social sign-in: Facebook login result, then Firebase with the Facebook credential, then the id
     * token (SignUpSecondCapture), or the extra-info screen when it fails.
     */
    class SignUpCapture(val activity: SignUpActivity) {
        /**
         * Request code for the Google sign-in intent, kept apart from the caller's code (1004)
         * that onActivityResult checks second.
         */
        val RC_SIGN_IN = 9001
        /**
         * One manager for the screen's lifetime; the Facebook button registers with it and
         * onActivityResult feeds it.
         */
        val mCallbackManager: CallbackManager = CallbackManager.Factory.create()
        val mfacebookCallback: FacebookCallback<LoginResult> = SignUpFirstCapture(this)
        /**
         * Default Google sign-in plus the account email; GoogleSignIn.getClient builds the sign-in
         * intent from these options.
         */
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        /**
         * Turns a Facebook access token into a Firebase credential; success goes to
         * SignUpSecondCapture and failure to SignUpFailureCallback, which opens the extra screen
         * with no account data.
         */
        fun init(fbToken: String) {
            FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(fbToken))
                    .addOnSuccessListener(SignUpSecondCapture(this))
                    .addOnFailureListener(SignUpFailureCallback(this))
        }

        /**
         * Opens the extra screen when no id token is at hand: uid is the current Firebase user's,
         * or null when none is signed in; name and email may be null; and unlike auth() no "type"
         * or "token" extras are sent.
         */
        fun gotoextra(name: String?, email: String?) {
            val requestCode = activity.intent.getIntExtra("requestCode", -1)
            activity.startActivityForResult(Intent(activity, SignUpExtraActivity::class.java)
                    .putExtra("requestCode", requestCode)
                    .putExtra("uid", FirebaseAuth.getInstance().currentUser?.uid)
                    .putExtra("name", name)
                    .putExtra("email", email)
                    .putExtra("gender", activity.getGender()), requestCode)
        }
    }

    /**
     * The same sign-in with the Facebook user id kept: Facebook token, then Firebase, then gotoFa.
     */
    class SignUpJCapture(val activity: SignUpActivity) {

        /** Hands a Facebook login result to SignUpJFirstCapture as a completed task. */
        fun start(result: LoginResult) {
            // Tasks.forResult gives an already completed task, so the listener is called with this
            // result right away instead of after any network step.
            Tasks.forResult(result).addOnSuccessListener(SignUpJFirstCapture(this))
        }

        fun init(userId: String, token: String) {
            // The Facebook user id is kept until Firebase answers; SignUpJSecondCapture replaces
            // it with the Firebase uid on success.
            activity.userId = userId
            // Any Firebase failure ends in finishActivity(onError = true): a toast, and the screen
            // stays open.
            FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token))
                    .addOnSuccessListener(SignUpJSecondCapture(this))
                    .addOnFailureListener { finishActivity(onError = true) }
        }

        /**
         * Sign-up type 2 with a missing Firebase user or missing fields filled in: the name falls
         * back to the without_name string and the email to "".
         */
        fun gotoFa(uid: String, idToken: String) {
            val user = FirebaseAuth.getInstance().currentUser
            activity.auth(2, uid, idToken, user?.displayName ?: activity.getString(R.string.without_name), user?.email ?: "")
        }

        /**
         * On error the overlay is hidden and a toast shown, leaving the screen open; otherwise the
         * activity finishes without calling setResult, so the caller gets whatever result was set
         * before, RESULT_CANCELED by default.
         */
        fun finishActivity(onError: Boolean) {
            activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
            if (onError) {
                activity.showToast(activity.getString(R.string.err_invalid_token))
            } else {
                activity.finish()
            }
        }
    }

    companion object {
        /** Shows the error in the activity's toast area; false hides nothing (toasts hide themselves). */
        fun showError(activity: Activity, error: Boolean, message: String?) {
            // Acts only when error is true, message is non-null and the activity is a
            // SignUpActivity; any other combination shows nothing.
            if (error && message != null && activity is SignUpActivity) {
                activity.showToast(message)
            }
        }
    }

    /**
     * Switches the gender visuals: both Lottie backgrounds return to frame 0, the unchosen one
     * stops repeating and the chosen one loops, the icons and label swap, and a 3 s count runs on
     * the chosen side's percent text and progress bar.
     */
    internal class SignUpActivityCapture(private val activity : SignUpActivity) : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.rb_male -> {
                    activity.findViewById<LottieAnimationView>(R.id.view_female_bg).progress = (0f)
                    activity.findViewById<LottieAnimationView>(R.id.view_female_bg).repeatCount = (0)
                    activity.findViewById<LottieAnimationView>(R.id.view_male_bg).progress = (0f)
                    activity.findViewById<LottieAnimationView>(R.id.view_male_bg).repeatCount = (LottieDrawable.INFINITE)
                    activity.findViewById<LottieAnimationView>(R.id.view_male_bg).playAnimation()
                    activity.findViewById<TextView>(R.id.tv_selected_gender).setText(R.string.male)
                    activity.findViewById<ImageView>(R.id.view_male).visibility = (View.VISIBLE)
                    activity.findViewById<ImageView>(R.id.view_female).visibility = (View.GONE)
                    // With no target, ofFloat only produces values; they run from 150 to 160 over
                    // 3000 ms, and each update writes the whole part, so 155.7 shows as "155%" and
                    // sets the bar's progress to 155.
                    ObjectAnimator.ofFloat(150f, 160f).apply {
                        this.duration = (1000 * 3).toLong()
                        addUpdateListener { animation: ValueAnimator? ->
                            val percent = animation?.animatedValue as Float
                            activity.findViewById<TextView>(R.id.tv_male_percent).run {
                                // %% is a literal percent sign after the number, e.g. 158 becomes
                                // "158%".
                                text = String.format("%s%%", percent.toInt())
                            }
                            activity.findViewById<ProgressBar>(R.id.view_male_percent).progress = percent.toInt()
                        }
                        start()
                    }
                }
                R.id.rb_female -> {
                    activity.findViewById<LottieAnimationView>(R.id.view_male_bg).progress = (0f)
                    activity.findViewById<LottieAnimationView>(R.id.view_male_bg).repeatCount = (0)
                    activity.findViewById<LottieAnimationView>(R.id.view_female_bg).progress = (0f)
                    activity.findViewById<LottieAnimationView>(R.id.view_female_bg).repeatCount = (LottieDrawable.INFINITE)
                    activity.findViewById<LottieAnimationView>(R.id.view_female_bg).playAnimation()
                    activity.findViewById<ImageView>(R.id.view_male).visibility = (View.GONE)
                    activity.findViewById<ImageView>(R.id.view_female).visibility = (View.VISIBLE)
                    activity.findViewById<TextView>(R.id.tv_selected_gender).setText(R.string.female)
                    // The female side counts from 0 to 50 over 3000 ms, ending at "50%". Animators
                    // are never cancelled, so switching mid-run leaves the earlier one updating
                    // its own side's views until its 3 s end.
                    ObjectAnimator.ofFloat(0f, 50f).apply {
                        this.duration = (1000 * 3).toLong()
                        addUpdateListener { animation: ValueAnimator? ->
                            val percent = animation?.animatedValue as Float
                            activity.findViewById<TextView>(R.id.tv_female_percent).run {
                                text = String.format("%s%%", percent.toInt())
                            }
                            activity.findViewById<ProgressBar>(R.id.view_female_percent).progress = (percent.toInt())
                        }
                        start()
                    }
                }
            }
        }
    }

    @Suppress("SENSELESS_COMPARISON")
    internal class SignUpFirstCapture(private val owner : SignUpCapture) : FacebookCallback<LoginResult> {
        /**
         * A non-empty access token goes on to the Firebase sign-in; a null or empty one shows the
         * invalid-token message and the sign-in stops there.
         */
        override fun onSuccess(result: LoginResult?) {
            if (!result?.accessToken?.token.isNullOrEmpty()) {
                owner.init(result?.accessToken?.token!!)
            } else {
                showError(owner.activity,true, owner.activity.getString(R.string.err_invalid_token))
                android.os.Handler().postDelayed({
                    showError(owner.activity,false,null)
                }, 3000)
                Logger.f("Robin token null")
            }
        }

        /**
         * A cancelled Facebook login still opens the extra screen with only the request code; the
         * start is posted to the current thread's looper, so it runs after this callback returns.
         */
        override fun onCancel() {
            android.os.Handler().post {
                owner.activity.startActivityForResult(
                    Intent(owner.activity, SignUpExtraActivity::class.java).putExtra("requestCode", owner.activity.intent.getIntExtra("requestCode",-1)),
                    owner.activity.intent.getIntExtra("requestCode",-1)
                )
            }
        }

        /**
         * A Facebook error is treated like a cancel: the extra screen opens with only the request
         * code.
         */
        override fun onError(error: FacebookException?) {
            android.os.Handler().post {
                owner.activity.startActivityForResult(
                    Intent(owner.activity, SignUpExtraActivity::class.java).putExtra("requestCode", owner.activity.intent.getIntExtra("requestCode",-1)),
                    owner.activity.intent.getIntExtra("requestCode",-1)
                )
            }
        }
    }

    @Suppress("SENSELESS_COMPARISON")
    internal class SignUpSecondCapture(private val owner : SignUpCapture) : OnSuccessListener<AuthResult> {
        /**
         * Firebase accepted the credential. With a uid and at least two provider entries, the
         * second entry's name and email decide the path: both present goes straight to the cached
         * id token and auth(); either missing fetches the token and fills the gap from stored
         * preferences or defaults. Too few entries, or no user or uid, reopens the social panel
         * for another try.
         */
        override fun onSuccess(result: AuthResult?) {
            if (result != null && result.user != null && result.user.uid.isNotEmpty()) {
                val uid = result.user.uid
                // entry 1 holds the sign-in provider's profile
                if(result.user!!.providerData!=null&&result.user!!.providerData!!.size>1&&result.user!!.providerData!![1]!=null)
                {
                    val name = result.user!!.providerData!![1].displayName

                    val email = result.user!!.providerData!![1].email

                    if(name!=null&&email!=null)
                    {
                        // getIdToken(false) may return the cached token; a null or empty token
                        // sends the user to gotoextra with the name and email already found.
                        result.user!!.getIdToken(false).addOnSuccessListener { r ->
                            if(r!=null&&r.token!=null&&r.token!!.isNotEmpty())
                            {
                                Logger.f("Robin signupextra 11")
                                owner.activity.auth(2,
                                    uid,
                                    r.token!!,
                                    name!!,
                                    if(email!=null) email!! else "")
                            }
                            else
                            {
                                Logger.f("Robin signupextra 123")
                                owner.gotoextra(name,email)
                            }
                        }

                    }
                    else
                    {
                        // At least one of name and email is null; each missing field is replaced
                        // through PrefHelper, or with without_name for the name and "" for the
                        // email.
                        Logger.f("Robin signupextra 12")
                        result.user!!.getIdToken(false).addOnSuccessListener { r ->
                            Logger.f("Robin token get success")
                            if(r!=null&&r.token!=null&&r.token!!.isNotEmpty())
                            {
                                Logger.f("Robin token get success")
                                // The name check comes first: when both are null only this branch
                                // runs, so the stored name is used, the email becomes "" and the
                                // stored email is not read.
                                if(name==null)
                                {
                                    // A stored name counts only when it is non-null and non-empty;
                                    // otherwise the without_name string is sent.
                                    if(PrefHelper.getString(owner.activity,"Robin_name")!=null&&PrefHelper.getString(owner.activity,"Robin_name")!!.isNotEmpty())

                                        owner.activity.auth(2,
                                            uid, r.token!!,
                                            PrefHelper.getString(owner.activity,"Robin_name")!!, if(email!=null) email!! else "")
                                    else
                                        owner.activity.auth(2, uid, r.token!!, owner.activity.getString(R.string.without_name), if(email!=null) email!! else "")
                                }

                                else
                    if(email==null)
                    {
                        // Name present and email null: the stored email is used when non-empty,
                        // else "".
                        if(PrefHelper.getString(owner.activity,"Robin_email")!=null&&PrefHelper.getString(owner.activity,"Robin_email")!!.isNotEmpty())

                            owner.activity.auth(2,
                                uid, r.token!!,
                                if(name!=null) name!! else owner.activity.getString(R.string.without_name), PrefHelper.getString(owner.activity,"Robin_email")!!)
                        else
                            owner.activity.auth(2, uid, r.token!!, if(name!=null) name!! else owner.activity.getString(R.string.without_name), "")
                    }

                                else
                    owner.activity.auth(2, uid, r.token!!,
                        if(name!=null) name!! else owner.activity.getString(R.string.without_name), email ?: "")
                            }
                            else
                            {
                                Logger.f("Robin signupextra 12")
                                // A token that is null or empty sends the account to the extra
                                // screen, as does a failed token fetch below.
                                owner.gotoextra(name,email)

                            }
                        }.addOnFailureListener { e ->
                            Logger.f("Robin signupextra 13")

                            owner.gotoextra(name,email)

                        }

                    }
                }
                else
                {
                    // The account has no second provider entry. The panel is shown again with the
                    // overlay and background hidden, and its buttons are rewired to the same
                    // Facebook callback and Google request code, so the user can pick a provider
                    // again.
                    Logger.f("Robin signupextra 13")
                    owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.VISIBLE
                    owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                    owner.activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
                    owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).setOnClickListener {
                        owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
                        owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                    }
                    // An empty click listener makes the panel consume taps, so they do not reach
                    // the views behind it.
                    owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).setOnClickListener {


                    }
                    // Hides the navigation view from the layout while the panel is shown again.
                    owner.activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                    owner.activity.findViewById<LinearLayout>(R.id.ly_facebook).setOnClickListener {

                        CallbackManager.Factory.create()
                        val fb = LoginManager.getInstance().apply {
                            registerCallback(owner.mCallbackManager, owner.mfacebookCallback)
                            logInWithReadPermissions(owner.activity, arrayListOf("public_profile","email"))
                        }
                    }
                    owner.activity.findViewById<LinearLayout>(R.id.ly_google).setOnClickListener {
                        val signInIntent =
                            GoogleSignIn.getClient(owner.activity,owner.gso).getSignInIntent()
                        owner.activity.startActivityForResult(signInIntent, owner.RC_SIGN_IN)

                    }
                }
            } else {
                // Same reset as above, for a result with no user or an empty uid.
                Logger.f("Robin signupextra 5")
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.VISIBLE
                owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
                owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).setOnClickListener {
                    owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
                    owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                }
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).setOnClickListener {


                }
                owner.activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                owner.activity.findViewById<LinearLayout>(R.id.ly_facebook).setOnClickListener {

                    CallbackManager.Factory.create()
                    val fb = LoginManager.getInstance().apply {
                        registerCallback(owner.mCallbackManager, owner.mfacebookCallback)
                        logInWithReadPermissions(owner.activity, arrayListOf("public_profile","email"))
                    }
                }
                owner.activity.findViewById<LinearLayout>(R.id.ly_google).setOnClickListener {
                    val signInIntent =
                        GoogleSignIn.getClient(owner.activity,owner.gso).getSignInIntent()
                    owner.activity.startActivityForResult(signInIntent, owner.RC_SIGN_IN)

                }
            }
        }


    }

    /**
     * Used by both providers when Firebase refuses the credential: the message is logged and the
     * extra screen opens with only the request code; the overlay stays up until that screen
     * returns and onActivityResult hides it.
     */
    internal class SignUpFailureCallback(private val owner: SignUpCapture) : OnFailureListener {
        override fun onFailure(e: java.lang.Exception) {
            Logger.f("Robin token get failed : "+e.localizedMessage)
            owner.activity.startActivityForResult(
                Intent(owner.activity, SignUpExtraActivity::class.java).putExtra("requestCode", owner.activity.intent.getIntExtra("requestCode",-1)),
                owner.activity.intent.getIntExtra("requestCode",-1)
            )
        }
    }

    /**
     * Passes the Facebook user id and access token to SignUpJCapture.init; a null or empty token
     * shows the invalid-token message instead.
     */
    internal class SignUpJFirstCapture(private val owner : SignUpJCapture) : OnSuccessListener<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            if (!result?.accessToken?.token.isNullOrEmpty()) {
                owner.init(result?.accessToken?.userId!!, result.accessToken.token)
            } else {
                owner.activity.showToast(owner.activity.getString(R.string.err_invalid_token))
            }
        }
    }

    @Suppress("SENSELESS_COMPARISON")
    internal class SignUpJSecondCapture(private val owner : SignUpJCapture) : OnSuccessListener<AuthResult> {
        /**
         * Firebase sign-in for the SignUpJCapture path: the uid tags analytics and is stored on
         * the activity, and a fresh id token goes on to gotoFa. Each failure (no user, empty
         * token, failed fetch) ends in finishActivity(onError = true).
         */
        override fun onSuccess(result: AuthResult?) {
            if (result != null && result.user != null && !result.user.uid.isEmpty()) {
                owner.activity.getEvent()?.setUserId(result.user.uid)

                val usid = result.user.uid
                // true forces a fresh token from Firebase, whereas SignUpSecondCapture passes
                // false and may get the cached one.
                result.user.getIdToken(true).addOnSuccessListener { r ->
                    if(r!=null&&r.token!=null&&r.token!!.isNotEmpty())
                    {
                        Logger.f("Robin post 111")
                        owner.activity.userId = usid
                        owner.gotoFa(usid,r.token!!)
                    }
                    else
                    {
                        Logger.f("Robin post 222")
                        owner.finishActivity(onError = true)
                    }
                }
                        .addOnFailureListener { e ->
                            Logger.f("Robin post 333")
                            owner.finishActivity(onError = true)
                        }

            } else {
                Logger.f("Robin post 444")
                owner.finishActivity(onError = true)
            }
        }
    }
}
