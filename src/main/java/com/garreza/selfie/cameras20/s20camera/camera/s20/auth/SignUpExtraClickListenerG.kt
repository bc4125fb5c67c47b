package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.view.View

/**
 * Click handler that skips the extra-info step.
 */
internal class SignUpExtraClickListenerG(private val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.skip()
    }
}
