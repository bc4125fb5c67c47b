package com.garreza.selfie.cameras20.s20camera.camera.s20.auth

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

/**
 * Gender radio listener. It loops the chosen side's Lottie background, stops the other, and
 * animates that side's percent bar.
 */
internal class SignUpActivityCapture(private val activity : SignUpActivity) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.rb_male -> {
                // The other animation is reset to frame 0 with no repeat, so only one loops.
                activity.findViewById<LottieAnimationView>(R.id.view_female_bg).progress = (0f)
                activity.findViewById<LottieAnimationView>(R.id.view_female_bg).repeatCount = (0)
                activity.findViewById<LottieAnimationView>(R.id.view_male_bg).progress = (0f)
                activity.findViewById<LottieAnimationView>(R.id.view_male_bg).repeatCount = (LottieDrawable.INFINITE)
                activity.findViewById<LottieAnimationView>(R.id.view_male_bg).playAnimation()
                activity.findViewById<TextView>(R.id.tv_selected_gender).setText(R.string.male)
                activity.findViewById<ImageView>(R.id.view_male).visibility = (View.VISIBLE)
                activity.findViewById<ImageView>(R.id.view_female).visibility = (View.GONE)
                // Male counts from 150 to 160 over 3000 ms. Text and progress take the integer
                // part, so 155.7 shows "155%".
                ObjectAnimator.ofFloat(150f, 160f).apply {
                    this.duration = (1000 * 3).toLong()
                    addUpdateListener { animation: ValueAnimator? ->
                        val percent = animation?.animatedValue as Float
                        activity.findViewById<TextView>(R.id.tv_male_percent).run {
                            text = String.format("%s%%", percent.toInt())
                        }
                        activity.findViewById<ProgressBar>(R.id.view_male_percent).progress = percent.toInt()
                    }
                    start()
                }
            }
            R.id.rb_female -> {
                activity.findViewById<LottieAnimationView>(R.id.view_male_bg).progress = (0f)
                activity.findViewById<LottieAnimationView>(R.id.view_male_bg).repeatCount = (0)
                activity.findViewById<LottieAnimationView>(R.id.view_female_bg).progress = (0f)
                activity.findViewById<LottieAnimationView>(R.id.view_female_bg).repeatCount = (LottieDrawable.INFINITE)
                activity.findViewById<LottieAnimationView>(R.id.view_female_bg).playAnimation()
                activity.findViewById<ImageView>(R.id.view_male).visibility = (View.GONE)
                activity.findViewById<ImageView>(R.id.view_female).visibility = (View.VISIBLE)
                activity.findViewById<TextView>(R.id.tv_selected_gender).setText(R.string.female)
                // Female counts from 0 to 50 over the same 3 seconds.
                ObjectAnimator.ofFloat(0f, 50f).apply {
                    this.duration = (1000 * 3).toLong()
                    addUpdateListener { animation: ValueAnimator? ->
                        val percent = animation?.animatedValue as Float
                        activity.findViewById<TextView>(R.id.tv_female_percent).run {
                            text = String.format("%s%%", percent.toInt())
                        }
                        activity.findViewById<ProgressBar>(R.id.view_female_percent).progress = (percent.toInt())
                    }
                    start()
                }
            }
        }
    }
}
