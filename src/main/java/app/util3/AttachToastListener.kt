package app.util3

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.ToastIds
import app.toast.ToastBuilder

/**
 * AttachToastListener waits for the toast view to be attached to the window, then:
 * - Removes itself from the view's attach listeners.
 * - If a [layoutContainer] was found, moves the toast's wrapper to the bottom of its parent layout
 *   (FrameLayout, ConstraintLayout, RelativeLayout) and sets its side margins.
 * - Applies the provided [tintColor] to the message text, if any.
 *
 * @param anchorView the toast view this listener was added to
 * @param layoutContainer the layout container found for the toast; layout adjustments run only when it is set
 * @param tintColor an optional color for styling text (if provided)
 * @param builder the ToastBuilder instance used to create the toast
 */
class AttachToastListener(
    private val anchorView: View,
    private val layoutContainer: ViewGroup?,
    private val tintColor: Int?,
    private val builder: ToastBuilder
) : View.OnAttachStateChangeListener {

    /**
     * Removing itself first makes this run at most once, even if the view is attached again.
     */
    override fun onViewAttachedToWindow(attachedView: View) {
        // Remove this listener as its job is done.
        anchorView.removeOnAttachStateChangeListener(this)

        // Only proceed with layout adjustments if a layout container exists.
        if (layoutContainer != null) {
            // Navigate the view hierarchy to find the root and wrapper views:
            // attached view's parent -> parent's parent.
            val rootLayout = (attachedView.parent?.parent as? View) ?: return
            val wrapper = (attachedView.parent as? View) ?: return

            // Adjust the wrapper's LayoutParams based on the type of root layout.
            when (rootLayout) {
                is FrameLayout -> {
                    (wrapper.layoutParams as FrameLayout.LayoutParams)
                        .apply { gravity = Gravity.BOTTOM }
                        .also { wrapper.layoutParams = it }
                }
                is ConstraintLayout -> {
                    (wrapper.layoutParams as ConstraintLayout.LayoutParams)
                        .apply { bottomToBottom = if (rootLayout.id != View.NO_ID) rootLayout.id else 0 }
                        .also { wrapper.layoutParams = it }
                }
                is RelativeLayout -> {
                    (wrapper.layoutParams as RelativeLayout.LayoutParams)
                        .apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
                        .also { wrapper.layoutParams = it }
                }
            }
            // Apply generic margin adjustments.
            (wrapper.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Margins are set for every root type, so the params must also be
                // MarginLayoutParams.
                leftMargin = 12.dpToPx()
                rightMargin = 12.dpToPx()
            }.also { wrapper.layoutParams = it }
        }
        // Finally, apply any passed tint color to the message text if requested.
        tintColor?.let { color ->
            (builder.view.findViewById<View>(ToastIds.messageText) as? TextView)?.setTextColor(color)
        }
    }

    /**
     * Nothing is needed on detach because the listener is already removed at the first attach.
     */
    override fun onViewDetachedFromWindow(v: View) {
        // Not used.
    }
}
