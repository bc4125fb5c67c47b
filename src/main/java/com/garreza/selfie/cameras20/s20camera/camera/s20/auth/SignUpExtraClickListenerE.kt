package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.view.View
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

/**
 * Click handler that chooses the female option by its view id.
 */
internal class SignUpExtraClickListenerE(private val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.selectOption(R.id.tv_female)
    }
}
