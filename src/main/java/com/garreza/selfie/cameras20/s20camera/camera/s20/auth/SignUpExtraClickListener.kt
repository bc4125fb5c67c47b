package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.view.View

/**
 * Click handler that submits the extra-info form.
 */
internal class SignUpExtraClickListener(private val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.submit()
    }
}
