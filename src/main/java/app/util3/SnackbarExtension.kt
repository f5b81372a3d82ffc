package app.util3

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.snackbar.Snackbar

/**
 * Shows [message] at the edge of the screen given by [gravity], lifted by [bottomOffset] pixels
 * or placed above [anchor]. An alert message is drawn in the alert colour and comes with haptic feedback.
 */
fun Activity.showSnackbar(
    message: String,
    isAlert: Boolean,
    bottomOffset: Int = 0,
    anchor: View? = null,
    gravity: Int = Gravity.BOTTOM,
    action: ToastAction? = null,
) {
    val root: View = findViewById(android.R.id.content) ?: return
    val snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG)
    if (anchor != null) snackbar.setAnchorView(anchor)
    action?.let { snackbar.setAction(it.actionText) { _ -> it.onActionClicked() } }
    snackbar.view.translationY = -bottomOffset.toFloat()
    (snackbar.view.layoutParams as? FrameLayout.LayoutParams)?.let {
        it.gravity = gravity or Gravity.CENTER_HORIZONTAL
        snackbar.view.layoutParams = it
    }
    if (isAlert) {
        snackbar.view.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28))
        root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
    snackbar.show()
}
