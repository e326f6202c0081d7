// Stand-in for com.androidadvance:topsnackbar (not served by Maven): the one call the app makes, TSnackbar.make(view, text, duration).show(), handed on to material's Snackbar shown at the top of the screen.
package com.androidadvance.topsnackbar

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

class TSnackbar private constructor(private val snackbar: Snackbar) {

    fun show() {
        // Snackbar puts its view at the bottom of the content parent; the top snackbar moves it to the top.
        when (val lp = snackbar.view.layoutParams) {
            is CoordinatorLayout.LayoutParams -> lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            is FrameLayout.LayoutParams -> lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        snackbar.show()
    }

    companion object {
        const val LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE
        const val LENGTH_SHORT = Snackbar.LENGTH_SHORT
        const val LENGTH_LONG = Snackbar.LENGTH_LONG

        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int): TSnackbar =
            TSnackbar(Snackbar.make(view, text, duration))
    }
}
