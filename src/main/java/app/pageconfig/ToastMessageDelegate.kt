package app.pageconfig

import android.content.Context
import android.view.View

interface ToastMessageDelegate {
    /**
     * actionLabel and action in message may each be null, so a toast may have no action.
     */
    fun showToast(context: Context, view: View, status: ToastType, message: ToastInfo)
    enum class ToastType {
        SUCCESS_POSITIVE,
        SUCCESS_NEGATIVE,
        FAILED
    }

    /**
     * Toast message configuration
     * @param message The message
     * @param actionLabel The label of the action (may be null)
     * @param action The callback of the action (may be null)
     */
    class ToastInfo(
        val message: String,
        val actionLabel: String? = null,
        val action: (() -> Unit)? = null
    )
}
