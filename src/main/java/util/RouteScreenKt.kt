/*
 * Activity helpers for route screens: a dimension lookup, the toolbar up button, the status bar
 * colour, a configurable snackbar, and a shortcut for launching a coroutine.
 */
package util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import app.settings.SettingsHelper
import app.util3.DismissListener
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * getDimensionPixelSize rounds the dimension to whole pixels.
 */
fun getDimensionPx(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

fun AppCompatActivity.setupBackButton() {
    // Does nothing when the activity has no support action bar.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
}

/** Colours the status bar with the app colour the user chose. */
fun Activity.setupStatusBar() {
    window.statusBarColor = SettingsHelper(this).appColorDark
}

/**
 * Shows [text] above [anchorView], [bottomMargin] px from the bottom; in close mode the snackbar
 * has a close action. [dismissListener] hears when it goes away.
 */
fun Activity.showBusSnackbar(
    text: String,
    isCloseMode: Boolean,
    bottomMargin: Int = 0,
    anchorView: View? = null,
    dismissListener: DismissListener? = null,
) {
    // The snackbar attaches to the content root, and nothing is shown without one.
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    val snackbar = Snackbar.make(root, text, if (isCloseMode) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
    // In close mode the snackbar stays until OK or a swipe dismisses it; otherwise it uses the
    // long duration.
    if (isCloseMode) {
        snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }
    }
    if (anchorView != null) {
        snackbar.anchorView = anchorView
    }
    (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        // Adds to the existing bottom margin rather than replacing it, then sets the params back
        // so the change applies; this is skipped when the params are not margin params.
        it.bottomMargin += bottomMargin
        snackbar.view.layoutParams = it
    }
    // The listener hears every dismissal, whether by action, timeout, swipe or a newer snackbar.
    snackbar.addCallback(object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            dismissListener?.onDismiss()
        }
    })
    snackbar.show()
}

/**
 * Launches with the scope's context and the default start.
 */
fun CoroutineScope.launchCoroutine(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)
