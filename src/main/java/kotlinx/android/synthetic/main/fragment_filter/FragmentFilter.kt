// View properties of layout fragment_filter (in place of the Kotlin Android Extensions plugin, not available).
package kotlinx.android.synthetic.main.fragment_filter

import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garreza.selfie.cameras20.s20camera.camera.s20.R

val Fragment.rv_filter: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rv_filter)
val Fragment.rv_pack: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.rv_pack)
val Fragment.bg_filter: View get() = view!!.findViewById<View>(R.id.bg_filter)
val Fragment.ly_root: ConstraintLayout get() = view!!.findViewById<ConstraintLayout>(R.id.ly_root)
val Fragment.space: View get() = view!!.findViewById<View>(R.id.space)
