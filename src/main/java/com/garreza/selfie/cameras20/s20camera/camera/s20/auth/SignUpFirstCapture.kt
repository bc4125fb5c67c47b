package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.content.Intent
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.jpbrothers.base.util.log.Logger

/**
 * Facebook login callback. A non-empty token goes to owner.init, while cancel and error both open
 * SignUpExtraActivity.
 */
@Suppress("SENSELESS_COMPARISON")
internal class SignUpFirstCapture(private val owner : SignUpCapture) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult?) {
        if (!result?.accessToken?.token.isNullOrEmpty()) {
            owner.init(result?.accessToken?.token!!)
        } else {
            showError(owner.activity,true, owner.activity.getString(R.string.err_invalid_token))
            // The error banner is hidden again after 3000 ms, that is 3 seconds.
            android.os.Handler().postDelayed({
                showError(owner.activity,false,null)
            }, 3000)
            Logger.f("Robin token null")
        }
    }

    override fun onCancel() {
        android.os.Handler().post {
            // Cancel forwards the launching request code, or -1 if absent, both as an extra and as
            // the result request code.
            owner.activity.startActivityForResult(
                Intent(owner.activity, SignUpExtraActivity::class.java).putExtra("requestCode", owner.activity.intent.getIntExtra("requestCode",-1)),
                owner.activity.intent.getIntExtra("requestCode",-1)
            )
        }
    }

    override fun onError(error: FacebookException?) {
        // Same fallback as cancel.
        android.os.Handler().post {
            owner.activity.startActivityForResult(
                Intent(owner.activity, SignUpExtraActivity::class.java).putExtra("requestCode", owner.activity.intent.getIntExtra("requestCode",-1)),
                owner.activity.intent.getIntExtra("requestCode",-1)
            )
        }
    }
}
