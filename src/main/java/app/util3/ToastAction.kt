/*
 * Pairs a toast's action label with the callback run when it is clicked.
 */
package app.util3

data class ToastAction(
    val actionText: String,
    val onActionClicked: () -> Unit
)
