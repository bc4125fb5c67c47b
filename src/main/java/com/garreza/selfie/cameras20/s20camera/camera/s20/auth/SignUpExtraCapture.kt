package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

/**
 * Facebook callback for the extra-info screen. Success only stores the token, and every other
 * outcome calls onComplete.
 */
internal class SignUpExtraCapture(private val owner : SignUpCallback) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult?) {
        if (!result?.accessToken?.token.isNullOrEmpty()) {
            // Success stores the token without calling onComplete.
            owner.activity.userSession.token = result?.accessToken?.token
        } else {
            owner.onComplete()
            owner.activity.showError(true, owner.activity.getString(R.string.err_invalid_token))
        }
    }

    override fun onCancel() {
        owner.onComplete()
    }

    override fun onError(error: FacebookException?) {
        owner.onComplete()
        owner.activity.showError(true, error?.toString())
    }
}
