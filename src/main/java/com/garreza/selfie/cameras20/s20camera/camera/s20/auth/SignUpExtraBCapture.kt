package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.google.android.gms.tasks.OnFailureListener

/**
 * Any failure ends the progress and shows the serialize error.
 */
internal class SignUpExtraBCapture(private val owner : SignUpExtraB) : OnFailureListener {
    override fun onFailure(e: Exception) {
        owner.activity.onComplete()
        owner.activity.showError(true, owner.activity.getString(R.string.err_serialize))
    }
}
