package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnSuccessListener

/**
 * A non-empty token passes userId and token to owner.init. Otherwise an invalid-token toast is
 * shown.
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
