package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.LinearLayout
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.jpbrothers.base.util.log.Logger

/**
 * Firebase sign-in success. With a uid and a second provider entry, it collects name and email and
 * calls auth with 2. Otherwise it shows the social login panel.
 */
@Suppress("SENSELESS_COMPARISON")
internal class SignUpSecondCapture(private val owner : SignUpCapture) : OnSuccessListener<AuthResult> {
    override fun onSuccess(result: AuthResult?) {
        if (result != null && result.user != null && result.user.uid.isNotEmpty()) {
            val uid = result.user.uid
            // entry 1 holds the sign-in provider's profile
            if(result.user!!.providerData!=null&&result.user!!.providerData!!.size>1&&result.user!!.providerData!![1]!=null)
            {
                // Name and email may each be null. Only when both are present does it go straight
                // to auth.
                val name = result.user!!.providerData!![1].displayName

                val email = result.user!!.providerData!![1].email

                if(name!=null&&email!=null)
                {
                    // getIdToken(false) may return a cached token instead of forcing a refresh.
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
                            // No usable token, so the known name and email go to the extra-info
                            // screen.
                            owner.gotoextra(name,email)
                        }
                    }

                }
                else
                {
                    // At least one of name or email is missing. Fallbacks are the saved preference
                    // value, then the without_name string or an empty email.
                    Logger.f("Robin signupextra 12")
                    result.user!!.getIdToken(false).addOnSuccessListener { r ->
                        Logger.f("Robin token get success")
                        if(r!=null&&r.token!=null&&r.token!!.isNotEmpty())
                        {
                            Logger.f("Robin token get success")
                            if(name==null)
                            {
                                // A non-empty stored Robin_name wins over the without_name
                                // placeholder.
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
                    // Only the email is missing here. A non-empty stored Robin_email fills it,
                    // otherwise it stays empty.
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
                            owner.gotoextra(name,email)

                        }
                    }.addOnFailureListener { e ->
                        Logger.f("Robin signupextra 13")

                        // A failed token fetch also falls back to the extra-info screen.
                        owner.gotoextra(name,email)

                    }

                }
            }
            else
            {
                // Fewer than two provider entries, so the social login panel reopens instead of
                // signing up.
                Logger.f("Robin signupextra 13")
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.VISIBLE
                owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
                // Tapping the dim background closes the panel.
                owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).setOnClickListener {
                    owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
                    owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
                }
                // The empty listener makes the panel consume taps, so they don't fall through to
                // the background.
                owner.activity.findViewById<LinearLayout>(R.id.ly_social).setOnClickListener {


                }
                owner.activity.findViewById<BottomNavigationView>(R.id.navigation).visibility = View.GONE
                owner.activity.findViewById<LinearLayout>(R.id.ly_facebook).setOnClickListener {

                    CallbackManager.Factory.create()
                    // The owner's callback is registered before login starts, so the result
                    // reaches it. Profile and email read permissions are requested.
                    val fb = LoginManager.getInstance().apply {
                        registerCallback(owner.mCallbackManager, owner.mfacebookCallback)
                        logInWithReadPermissions(owner.activity, arrayListOf("public_profile","email"))
                    }
                }
                // The Google sign-in result comes back to the activity under RC_SIGN_IN.
                owner.activity.findViewById<LinearLayout>(R.id.ly_google).setOnClickListener {
                    val signInIntent =
                        GoogleSignIn.getClient(owner.activity,owner.gso).getSignInIntent()
                    owner.activity.startActivityForResult(signInIntent, owner.RC_SIGN_IN)

                }
            }
        } else {
            // No user or an empty uid gets the same panel setup as the single-provider case.
            Logger.f("Robin signupextra 5")
            owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.VISIBLE
            owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
            owner.activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
            owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).setOnClickListener {
                owner.activity.findViewById<ConstraintLayout>(R.id.ly_social).visibility = View.GONE
                owner.activity.findViewById<ConstraintLayout>(R.id.v_bg).visibility = View.GONE
            }
            owner.activity.findViewById<LinearLayout>(R.id.ly_social).setOnClickListener {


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
