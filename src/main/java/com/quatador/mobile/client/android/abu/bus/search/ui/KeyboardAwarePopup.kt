/*
 * Detects the soft keyboard with an invisible, zero-width, full-height popup whose window resizes
 * when the keyboard opens. The constructor configures the popup, attaches a global layout listener
 * to its content, then posts the showing to the parent view's queue. On each layout pass the
 * listener compares the visible display frame with the parent's height plus the status bar, and
 * reports visibility and height to the callback.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import app.report.ErrorReporter
import java.lang.ref.WeakReference

class KeyboardAwarePopup(
    activity: AppCompatActivity,
    parentView: View,
    listener: KeyboardVisibilityListener,
) : PopupWindow(activity) {
  interface KeyboardVisibilityListener {
    fun onKeyboardVisibilityChanged(isVisible: Boolean, keyboardHeight: Int)
  }

  private val listener: KeyboardVisibilityListener = listener
  private var activityRef: WeakReference<Activity>?

  init {
    this.activityRef = WeakReference<Activity>(activity)
    val layout = FrameLayout(activity)
    layout.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
    this.setContentView(layout)
    // ADJUST_RESIZE lets the popup's window shrink above the keyboard, and the visible frame
    // measurement depends on that shrinking.
    this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    this.setInputMethodMode(INPUT_METHOD_NEEDED)
    // Width 0 gives the popup no visible area, while height -1 (match parent) lets its window span
    // the full height that the keyboard can cut into.
    this.setWidth(0)
    this.setHeight(-1)
    this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    layout.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            KeyboardLayoutListener(layout, this, parentView, listener)
        )
    // Posted so the popup is shown after the parent view is attached to a window; it is skipped if
    // the activity is gone or finishing by then, and show failures are reported rather than
    // thrown.
    parentView.post(Runnable { showPopupIfActive(this, parentView) })
  }

  class KeyboardLayoutListener(
      private val layout: FrameLayout,
      private val popup: KeyboardAwarePopup,
      private val anchor: View,
      private val listener: KeyboardVisibilityListener,
  ) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      val r = Rect()
      layout.getWindowVisibleDisplayFrame(r)
      var statusBarHeight = 0
      val resId =
          popup
              .getContentView()
              .getContext()
              .getResources()
              .getIdentifier("status_bar_height", "dimen", "android")
      // If the status bar dimension cannot be resolved, the exception is ignored and the height
      // stays 0, so the keyboard height is computed from the anchor height alone.
      try {
        statusBarHeight =
            popup
                .getContentView()
                .getContext()
                .getResources()
                .getDimensionPixelSize(resId)
      } catch (e: Exception) {}

      // Example: status bar 50, anchor height 1800 and visible frame bottom 1100 give 50 + 1800 -
      // 1100 = 750.
      val keyboardHeight = statusBarHeight + anchor.getHeight() - r.bottom
      // isVisible is false only for an exact match. Example: status bar 60 and anchor height 2000
      // give false for r.bottom 2060 and true for r.bottom 1260.
      val windowVisibleDisplayFrameHeight = statusBarHeight + anchor.getHeight() - r.bottom
      listener.onKeyboardVisibilityChanged(windowVisibleDisplayFrameHeight != 0, keyboardHeight)
    }
  }

  companion object {
    private fun showPopupIfActive(popup: KeyboardAwarePopup, anchor: View) {
      val activity: Activity? = popup.activityRef?.get()
      if (activity != null && !activity.isFinishing()) {
        try {
          popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        } catch (e: Exception) {
          ErrorReporter.report(e)
        }

      }
    }
  }
}
