package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.jpbrothers.base.util.log.Logger

@Suppress("SENSELESS_COMPARISON")
internal class SignUpJSecondCapture(private val owner : SignUpJCapture) : OnSuccessListener<AuthResult> {
    /**
     * Every failure path ends with finishActivity(onError = true).
     */
    override fun onSuccess(result: AuthResult?) {
        if (result != null && result.user != null && !result.user.uid.isEmpty()) {
            owner.activity.getEvent()?.setUserId(result.user.uid)

            val usid = result.user.uid
            // getIdToken(true) forces a fresh token rather than a cached one.
            result.user.getIdToken(true).addOnSuccessListener { r ->
                if(r!=null&&r.token!=null&&r.token!!.isNotEmpty())
                {
                    Logger.f("Robin post 111")
                    // userId is set only once a usable token arrives, just before gotoFa.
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
