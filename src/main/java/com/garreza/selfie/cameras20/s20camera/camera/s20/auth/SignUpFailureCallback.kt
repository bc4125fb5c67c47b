package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.content.Intent
import com.google.android.gms.tasks.OnFailureListener
import com.jpbrothers.base.util.log.Logger

/**
 * Any failure is logged and sends the user to SignUpExtraActivity with the original request code,
 * or -1.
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
