package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.content.Context
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig

/**
 * Reads a string from the app's shared preferences; null when it was never stored.
 */
object PrefHelper {
    fun getString(context: Context, key: String): String? =
            context.getSharedPreferences(CameraConfig.prefName, Context.MODE_PRIVATE).getString(key, null)
}
