package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.jpbrothers.base.ui.ScaleTextView

class SignUpEmailWatcher(private val activity: SignUpExtraActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) { }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    /**
     * The skip button shows only while the email field holds a valid address. This is rechecked on
     * every keystroke.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.findViewById<ScaleTextView>(R.id.btn_skip).visibility = (if (activity.isValidEmail(activity.findViewById<EditText>(R.id.edt_email).text.toString())) View.VISIBLE
        else View.GONE)
    }
}
