/*
 * Shows a store confirmation alert with a title, a subtitle and OK and Cancel buttons, and reports
 * each tap to an AlertCallback along with the fragment itself. newInstance fills the lateinit
 * fields, which must be set before init runs, because init reads them. enterAnim fades in a dimmed
 * backdrop and slides the main panel up into place, then calls onPostEnterAnim. exitAnim reverses
 * this from whatever state the views are in.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView

import com.garreza.selfie.cameras20.s20camera.camera.s20.R
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment

class StoreAlertFragment: CandyFragment() {
    lateinit var type: AlertType
    lateinit var title: String
    lateinit var subTitle: String
    lateinit var callback: AlertCallback

    override fun getLayoutRes(): Int = R.layout.fragment_store_alert

    override fun init() {
        root.findViewById<TextView>(R.id.tv_title).text = title
        root.findViewById<TextView>(R.id.tv_sub_title).text = subTitle
        root.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            callback.onCancelClicked(this)
        }

        root.findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            callback.onOkClicked(this)
        }
    }

    override fun enterAnim(listener: AnimatorListenerAdapter?) {
        onPreEnterAnim()

        // With no root view nothing is animated, but onPostEnterAnim is still called.
        if(root != null) {
            // The start values are applied before the animator runs, so the panel is hidden and
            // offset before the first frame.
            view!!.findViewById<View>(R.id.background).alpha = 0f
            view!!.findViewById<ConstraintLayout>(R.id.layout_main).alpha = 0f
            view!!.findViewById<ConstraintLayout>(R.id.layout_main).translationY = 300f

            // The property names are only keys: a bare ValueAnimator sets nothing itself, so the
            // update listener reads each value by name and applies it. Over 300 ms the backdrop
            // alpha goes from 0 to 0.8, the panel alpha from 0 to 1, and the panel offset from 300
            // to 0 pixels.
            val bdropHolder = PropertyValuesHolder.ofFloat("alpha_bpvh", 0f, 0.8f)
            val maingHolder = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1.0f)
            val transHolder = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0f)

            val animator = ValueAnimator.ofPropertyValuesHolder(maingHolder, transHolder, bdropHolder)
            animator.addUpdateListener { valueAnimator: ValueAnimator ->
                val dimValue = valueAnimator.getAnimatedValue(bdropHolder.propertyName) as Float
                val mainValue = valueAnimator.getAnimatedValue(maingHolder.propertyName) as Float
                val transValue = valueAnimator.getAnimatedValue(transHolder.propertyName) as Float

                if(root != null) {
                    view!!.findViewById<View>(R.id.background).alpha = dimValue
                    view!!.findViewById<ConstraintLayout>(R.id.layout_main).alpha = mainValue
                    view!!.findViewById<ConstraintLayout>(R.id.layout_main).translationY = transValue
                }
            }

            animator.duration = 300

            if (listener != null) {
                // The caller's listener gets the animator's events along with the end listener
                // added below.
                animator.addListener(listener);
            }

            animator.addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    onPostEnterAnim()
                }
            })

            animator.start()
        } else {
            onPostEnterAnim()
        }
    }

    override fun exitAnim(listener: AnimatorListenerAdapter?) {

        // Each holder starts from the view's current value, so an exit during the enter animation
        // goes on from there; a backdrop at 0.4 alpha fades from 0.4 to 0.
        val bdropHolder = PropertyValuesHolder.ofFloat("alpha_bpvh", view!!.findViewById<View>(R.id.background).alpha, 0f)
        val maingHolder = PropertyValuesHolder.ofFloat("alpha_pvh", view!!.findViewById<ConstraintLayout>(R.id.layout_main).alpha, 0.0f)
        val transHolder = PropertyValuesHolder.ofFloat("trans_pvh", view!!.findViewById<ConstraintLayout>(R.id.layout_main).translationY, 300.0f)

        val animator = ValueAnimator.ofPropertyValuesHolder(maingHolder, transHolder, bdropHolder)
        animator.addUpdateListener { valueAnimator: ValueAnimator ->
            val dimValue = valueAnimator.getAnimatedValue(bdropHolder.propertyName) as Float
            val mainValue = valueAnimator.getAnimatedValue(maingHolder.propertyName) as Float
            val transValue = valueAnimator.getAnimatedValue(transHolder.propertyName) as Float

            // The view may already be gone while the exit animation runs
            view?.findViewById<View>(R.id.background)?.alpha = dimValue
            view?.findViewById<ConstraintLayout>(R.id.layout_main)?.alpha = mainValue
            view?.findViewById<ConstraintLayout>(R.id.layout_main)?.translationY = transValue
        }

        animator.duration = 300
        // Here only the caller's listener is told when the exit finishes, since no post hook is
        // called.
        if (listener != null) {
            animator.addListener(listener)
        }
        animator.start()

    }

    /**
     * Views are looked up by id where they are used, so nothing is stored here.
     */
    override fun findViews(view: View?) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    enum class AlertType {
        BUY, CHARGE
    }

    /**
     * Both callbacks receive the alert instance, so the handler knows which alert was tapped.
     */
    interface AlertCallback {
        fun onOkClicked(fragment: StoreAlertFragment)
        fun onCancelClicked(fragment: StoreAlertFragment)
    }

    companion object {
        /**
         * Sets every lateinit field directly; a fragment created any other way throws when init
         * first reads title.
         */
        fun newInstance(type: AlertType, title: String, subTitle: String, callback: StoreAlertFragment.AlertCallback): StoreAlertFragment {
            val fragment = StoreAlertFragment().apply {
                this.type = type
                this.title = title
                this.subTitle = subTitle
                this.callback = callback
            }

            return fragment
        }
    }
}
