// View properties of layout activity_my_campaign (in place of the Kotlin Android Extensions plugin, not available).
package kotlinx.android.synthetic.main.activity_my_campaign

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

val Activity.progress: View get() = findViewById<View>(R.id.progress)
val Activity.tv_empty: TextView get() = findViewById<TextView>(R.id.tv_empty)
val Activity.rv_history: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_history)
