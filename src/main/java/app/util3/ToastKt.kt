/*
 * Shows app-styled toasts through ToastBuilder and ToastManager from an Activity, with plain
 * platform Toast helpers for any Context. showToastByFlag and showOffsetToast both lead into
 * showToastWithType, which sets the type code, tinted icon, action, duration, vertical offset and
 * dismiss callback, then calls showToastIfAlive. That posts applyToastLayout to the UI thread,
 * which shows the toast and, when a layout container was found from the anchor view, pins the
 * toast's wrapper to the bottom with side margins and tints the message text. If the toast view is
 * not yet attached, AttachToastListener does the same layout and tint work once it attaches.
 */
package app.util3

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.resources.ToastIcons
import app.resources.ToastIds
import app.resources2.ColorResources
import app.toast.ToastBuilder
import app.toast.ToastManager

/**
 * Shows a success toast if [isSuccess] is `true`, an attention toast otherwise.
 */
fun Activity.showToastByFlag(
    text: String,
    isSuccess: Boolean,
    @DrawableRes iconResId: Int = 0,
    marginBottom: MarginBottom? = null,
    anchorView: View? = null,
    sticky: Boolean = false,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {
    showToastWithType(
        text,
        if (isSuccess) ToastType.Success else ToastType.Attention,
        iconResId,
        marginBottom,
        anchorView,
        sticky,
        darkTheme,
        action,
        dismissListener
    )
}

/**
 * Shows a non-sticky success or attention toast with a bottom margin of [offsetPx] measured from [anchorView].
 */
fun Activity.showOffsetToast(
    text: String,
    isSuccess: Boolean,
    @DrawableRes iconResId: Int = 0,
    offsetPx: Int = 0,
    anchorView: View? = null,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {
    // Passes null as the anchor view, so no layout container is searched for; here anchorView only
    // sets where the bottom margin is measured from, and the toast is never sticky.
    showToastByFlag(text, isSuccess, iconResId, MarginBottom(anchorView, offsetPx), null, false, darkTheme, action, dismissListener)
}

/**
 * Shows a toast of the given [toastType] on top of the elements in the current activity.
 *
 * @param darkTheme if `true` the toast is shown in a dark theme.
 */
fun Activity.showToastWithType(
    text: String,
    toastType: ToastType = ToastType.Success,
    @DrawableRes iconResId: Int = 0,
    marginBottom: MarginBottom? = null,
    anchorView: View? = null,
    sticky: Boolean = false,
    darkTheme: Boolean = false,
    action: ToastAction? = null,
    dismissListener: DismissListener? = null
) {
    // Earliest possible exit to avoid unnecessary work.
    if (isFinishing || isDestroyed) return
    val builder = ToastBuilder(this)
    builder.setMessageGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        .setDismissible(false)
    builder.setMessage(text)

    // Type codes understood by the toast builder
    builder.setType(
        when (toastType) {
            ToastType.Success -> 2
            ToastType.Attention -> 1
            ToastType.Info -> 5
        }
    )

    // Pick and tint the icon for the toast type
    val tintedDrawable: Drawable? = when (toastType) {
        // An iconResId of 0 selects the type's default icon; Info shows no icon at all unless one
        // is passed, and its tint depends on darkTheme.
        ToastType.Success -> tintedIcon(this, if (iconResId == 0) ToastIcons.successIcon else iconResId, ColorResources.toastIconTint)
        ToastType.Attention -> tintedIcon(this, if (iconResId == 0) ToastIcons.attentionIcon else iconResId, ColorResources.toastIconTint)
        ToastType.Info -> if (iconResId != 0) tintedIcon(
            this,
            iconResId,
            if (!darkTheme) ColorResources.infoIconTintLight else ColorResources.infoIconTintDark
        ) else null
    }
    tintedDrawable?.let { builder.setIcon(it)}
    builder.apply { setDarkTheme(darkTheme) }

    // Non-null only when an action is given; it is passed on as the message text tint for
    // applyToastLayout or AttachToastListener.
    val actionTintColor: Int? = action?.let {
        if (!darkTheme)
            ContextCompat.getColor(this, ColorResources.actionTextLight)
        else
            ContextCompat.getColor(this, ColorResources.actionTextDark)
    }
    if (action != null) {
        builder.setActionText(action.actionText)
        builder.setActionClickListener { invokeToastAction(action, it) }
    }

    // Sticky toasts last 3600000 ms, toasts with an action 5000 ms and all others 3000 ms.
    builder.setOffset(computeYOffset(marginBottom, this))
        .setDuration(if (sticky) 3600000 else if (action != null) 5000 else 3000)

    // Set dismiss callback for toast dismiss action
    if (dismissListener != null) ToastManager.getInstance().setDismissCallback { dismissAndNotify(dismissListener) }

    // The close icon is added with a null listener.
    if (sticky) builder.setAction(tintedIcon(this, ToastIcons.closeIcon, if (darkTheme) ColorResources.closeIconTintDark else ColorResources.closeIconTintLight), null)

    val toastManager = ToastManager.getInstance()
    // If ToastManager holds no activity, nothing is shown even though the builder is fully
    // configured.
    toastManager.activity?.let {
        showToastIfAlive(it, builder, anchorView?.let(::findLayoutContainer), actionTintColor)
    }
}

/**
 * For example, content height 2000 px, anchor y 1500 px and margin 48 px give 2000 - 1500 + 48 =
 * 548 px, then converted with pxToDp; with no anchor the offset is just the margin, and with no
 * MarginBottom it is 0.
 */
private fun computeYOffset(marginBottom: MarginBottom?, activity: Activity): Int {
    val mb = marginBottom ?: return 0
    val contentView: View = activity.window.decorView.findViewById(android.R.id.content)
    val contentViewHeight = contentView.height
    val anchorY = (mb.anchorView?.y ?: contentViewHeight.toFloat()).toInt()
    val bottomOffset = contentViewHeight - anchorY + mb.marginBottomPx
    return bottomOffset.pxToDp(activity).toInt()
}

/**
 * Starts at the anchor itself, so a non-ViewGroup anchor returns null at once; otherwise returns
 * the nearest FrameLayout, ConstraintLayout or RelativeLayout walking up the parents.
 */
private fun findLayoutContainer(anchorView: View): ViewGroup? {
    var parent: ViewGroup? = anchorView as? ViewGroup
    while (parent != null) {
        if (parent is FrameLayout || parent is ConstraintLayout || parent is RelativeLayout) return parent
        parent = parent.parent as? ViewGroup
    }
    return null
}

private fun showToastIfAlive(activity: Activity, builder: ToastBuilder, layoutContainer: ViewGroup?, tintColor: Int?) {
    // Checks the ToastManager's activity, which may differ from the activity that built the toast.
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.runOnUiThread { applyToastLayout(layoutContainer, builder, tintColor) }
    }
}

private fun applyToastLayout(layoutContainer: ViewGroup?, builder: ToastBuilder, tintColor: Int?) {
    // Attaches the manager to the container before show so the toast is placed inside it.
    layoutContainer?.let { ToastManager.getInstance().attachToActivity(ToastManager.getInstance().activity, false, it) }
    builder.show()

    val toastContainer = builder.view

    // The wrapper's layout params can't be changed before attachment, so the listener repeats this
    // work on attach and then removes itself.
    if (!toastContainer.isAttachedToWindow) {
        toastContainer.addOnAttachStateChangeListener(
            AttachToastListener(
                toastContainer,
                layoutContainer,
                tintColor,
                builder
            )
        )
        return
    }

    if (layoutContainer != null) {
        // The toast view's parent is the wrapper and its grandparent the root; if either is
        // missing, returning here also skips the text tint below.
        val rootLayout = (toastContainer.parent?.parent as? View) ?: return
        val wrapper = (toastContainer.parent as? View) ?: return
        when (rootLayout) {
            is FrameLayout -> {
                (wrapper.layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.BOTTOM }
                    .also { wrapper.layoutParams = it }
            }
            is ConstraintLayout -> {
                (wrapper.layoutParams as ConstraintLayout.LayoutParams)
                    .apply { bottomToBottom = if (rootLayout.id != View.NO_ID) rootLayout.id else 0 }
                    .also { wrapper.layoutParams = it }
            }
            is RelativeLayout -> {
                (wrapper.layoutParams as RelativeLayout.LayoutParams).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
                    .also { wrapper.layoutParams = it }
            }
        }
        (wrapper.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Side margins are 12 dp each, converted to pixels by dpToPx.
            leftMargin = 12.dpToPx()
            rightMargin = 12.dpToPx()
        }.also { wrapper.layoutParams = it }
    }

    // Apply the text tint if we have a color.
    if (tintColor != null) {
        (toastContainer.findViewById<View>(ToastIds.messageText) as? TextView)?.setTextColor(tintColor)
    }
}

private fun tintedIcon(context: Context, @DrawableRes iconRes: Int, @ColorRes colorRes: Int): Drawable? {
    // mutate keeps the colour filter from changing other users of the same drawable; a missing
    // drawable gives null.
    return ContextCompat.getDrawable(context, iconRes)?.let { source ->
        (source.mutate() as? Drawable)?.also {
            it.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, colorRes),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}

/**
 * Runs only the action's callback.
 */
private fun invokeToastAction(action: ToastAction, view: View) {
    action.onActionClicked.invoke()
}

private fun dismissAndNotify(dismissListener: DismissListener) {
    // Clears the shared callback before notifying, so a later dismissal does not call this
    // listener again.
    val tm = ToastManager.getInstance()
    tm.clearDismissCallback()
    dismissListener.onDismiss()
}

fun Context.showAppToastMessage(text: String) = showToast(text)

fun Context.showAppToastMessage(stringId: Int) = showToastRes(stringId)

fun Context.showToastRes(stringId: Int) =  showToast(
    getString(stringId)
)

/**
 * Uses the platform Toast, short by default, with none of the custom styling above.
 */
fun Context.showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, duration).show()
}
