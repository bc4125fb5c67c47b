package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

class SignUpYearWatcher(private val activity: SignUpExtraActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The year label appears once any text is entered and hides when the field is cleared.
        activity.findViewById<TextView>(R.id.tv_year).visibility = if(s.toString().isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
