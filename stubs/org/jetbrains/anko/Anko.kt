// Stand-in for the parts of org.jetbrains.anko this app calls (no registry serves Anko):
// dip and sp unit conversions, and an Activity's frameLayout builder that becomes its content view.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.widget.FrameLayout

fun Context.dip(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

fun Context.sp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).toInt()

fun Activity.frameLayout(init: FrameLayout.() -> Unit): FrameLayout {
    val layout = FrameLayout(this)
    layout.init()
    setContentView(layout)
    return layout
}
