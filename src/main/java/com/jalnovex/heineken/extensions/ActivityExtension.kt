/*
 * Kotlin extensions that run fragment swaps as single committed transactions on an activity's or a
 * fragment's manager. The activity helpers go through inTransaction, which begins a transaction,
 * applies the lambda's operations and commits. The fragment helper builds its transaction directly
 * on the parent manager.
 */
package com.jalnovex.heineken.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * The lambda must return the transaction it receives, as FragmentTransaction builder calls do, so
 * the whole chain ends in one commit.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction()
        .func()
        .commit()
}

/**
 * Adds the fragment with no back stack entry, so Back does not undo this add.
 */
fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.inTransaction { add(frameId, fragment) }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.inTransaction {
        addToBackStack("")
        // Set before replace because custom animations apply only to operations added after them.
        setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        replace(frameId, fragment)
    }
}

/**
 * With addToStack false, Back does not return to the replaced fragment.
 */
fun Fragment.replaceFragment(fragment: Fragment, frameId: Int, addToStack: Boolean = true) {
    if (addToStack) {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .addToBackStack("").replace(frameId, fragment).commit()
    } else {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            .replace(frameId, fragment).commit()
    }

}
