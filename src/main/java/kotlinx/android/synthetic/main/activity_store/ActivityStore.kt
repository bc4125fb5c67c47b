// View properties of layout activity_store (in place of the Kotlin Android Extensions plugin, not available).
package kotlinx.android.synthetic.main.activity_store

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

val Activity.tv_my_candy: TextView get() = findViewById<TextView>(R.id.tv_my_candy)
val Activity.tv_av_candy: TextView get() = findViewById<TextView>(R.id.tv_av_candy)
val Activity.rv_filter: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_filter)
val Activity.btn_candy_store: View get() = findViewById<View>(R.id.btn_candy_store)
