/*
 * Extension helpers for AppCompatActivity: one swaps the fragment shown in a container view, and
 * the other installs a Toolbar as the support action bar and then configures it.
 */
package co.vellezo.offerwall.utils

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes frameId: Int) {
    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(frameId, fragment)
    transaction.commit()
}

fun AppCompatActivity.setupToolbar(@IdRes toolbarId: Int, action: ActionBar.() -> Unit) {
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    // The lambda runs only when an action bar is present, so it is skipped if none was set.
    supportActionBar?.action()
}
